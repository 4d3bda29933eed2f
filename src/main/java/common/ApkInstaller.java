/*
 * Hands a package file on disk to the system's install screen through an ACTION_VIEW intent.
 */
package common;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import java.io.File;

public class ApkInstaller {

    /**
     * Asks the system installer to install the package file.
     */
    public static void install(Activity activity, String path) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // The path becomes a file: URI, and the package-archive MIME type makes the installer the
        // app that handles the view.
        intent.setDataAndType(Uri.fromFile(new File(path)), "application/vnd.android.package-archive");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(intent);
    }
}
