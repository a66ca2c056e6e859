package com.dalviria.redant.rautils.Utils;

import android.content.Context;
import android.media.MediaScannerConnection;

public class ImageUtil {

    /**
     * Has the media store scan the path again, so the photo gallery shows what is there now:
     * a deleted file drops out of it.
     */
    public static void updateGallery(Context context, String path)
    {
        MediaScannerConnection.scanFile(context, new String[]{path}, null, null);
    }
}
