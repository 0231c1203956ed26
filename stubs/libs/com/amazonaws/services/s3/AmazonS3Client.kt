// Stand-in for the AWS S3 client (AWS isn't reachable here): keeps credentials and region for TransferUtility.
package com.amazonaws.services.s3

import com.amazonaws.auth.CognitoCachingCredentialsProvider
import com.amazonaws.regions.Region

class AmazonS3Client(val credentials: CognitoCachingCredentialsProvider) {
    private var region: Region? = null

    fun setRegion(region: Region) {
        this.region = region
    }
}
