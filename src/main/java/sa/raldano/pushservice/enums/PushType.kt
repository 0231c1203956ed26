/*
 * Gives each push channel an image URL in footerImg. There is no lookup function, so callers read
 * footerImg directly from a constant.
 */
package sa.raldano.pushservice.enums

enum class PushType(val footerImg:String) {
    SOCKET(footerImg = "https://platform.slack-edge.com/img/default_application_icon.png"),
    ONE_SIGNAL(footerImg = "https://firebasestorage.googleapis.com/v0/b/YOUR_PROJECT_ID.appspot.com/o/OneSignal__1523186757_29045.png?alt=media&token=YOUR_DOWNLOAD_TOKEN"),
    FCM(footerImg ="https://firebasestorage.googleapis.com/v0/b/YOUR_PROJECT_ID.appspot.com/o/Firebase_icon__1523186686_32647.png?alt=media&token=YOUR_DOWNLOAD_TOKEN")
}
