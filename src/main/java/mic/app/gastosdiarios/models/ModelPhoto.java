/*
 * Holds a photo's name, which setName can change, an optional Uri and a gallery flag read by
 * isFromGallery; both constructors set that flag to false.
 */
package mic.app.gastosdiarios.models;

import android.net.Uri;

public class ModelPhoto {
    private String name;
    private Uri uri;
    private boolean gallery;


    /**
     * Name-only photos have a null uri.
     */
    public ModelPhoto(String name) {
        this.gallery = false;
        this.name = name;
    }

    public ModelPhoto(String name, Uri uri) {
        this.name = name;
        this.uri = uri;
        this.gallery = false;
    }


    public String getName() {
        return this.name;
    }

    public Uri getUri() {
        return this.uri;
    }


    public boolean isFromGallery() {
        return this.gallery;
    }


    public void setName(String name) {
        this.name = name;
    }

}
