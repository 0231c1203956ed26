// Stand-in for the AWS Cognito credentials provider (AWS isn't reachable here): keeps the pool id and region, signs nothing.
package com.amazonaws.auth

import android.content.Context
import com.amazonaws.regions.Regions

class CognitoCachingCredentialsProvider(val context: Context, val identityPoolId: String, val region: Regions)
