/*
 * Lets Robolectric tests decode image files through ImageDecoder by sending its file-descriptor
 * creation call into the stream-based creation path that the parent shadow already implements.
 */
package sk.gov.renrilio;

import android.graphics.ImageDecoder;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowImageDecoder;

/**
 * Stands in for the native image decoder where Robolectric's legacy graphics lack it: on SDK 35
 * ImageDecoder opens a file through nCreate(fd, length, ...), which Robolectric 4.18's
 * ShadowImageDecoder does not cover (it returns null and ImageView.setImageURI of a file throws),
 * and this machine has no native graphics runtime. Decodes the file as a stream, which it covers.
 */
@Implements(value = ImageDecoder.class, isInAndroidSdk = false, minSdk = 28)
public class ImageDecoderShadow extends ShadowImageDecoder {

    /**
     * Installed only from SDK 31, although the class itself applies from SDK 28.
     */
    @Implementation(minSdk = 31)
    protected static ImageDecoder nCreate(FileDescriptor fd, long length, boolean preferAnimation, ImageDecoder.Source src)
            throws IOException {
        // Wraps the descriptor in a stream and supplies a 16 * 1024 = 16384-byte scratch buffer;
        // the length argument is not passed on.
        return nCreate(new FileInputStream(fd), new byte[16 * 1024], preferAnimation, src);
    }
}
