package telvetor.mobicar2.file_provider;

import android.support.v4.content.FileProvider;

/**
 * Adds nothing to FileProvider; all behaviour comes from the superclass.
 */
public class ImageProvider extends FileProvider {
}
