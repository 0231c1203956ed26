// Stand-in for Crashlytics Answers (not served here): a kit that sends nothing.
package com.crashlytics.android.answers

import io.fabric.sdk.android.Kit

class Answers : Kit()
