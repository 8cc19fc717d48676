/*
 * Holds a title, a subtitle, an optional caption and an optional Bitmap icon as a mutable value;
 * the constructor sets only title and subtitle, so caption and icon stay null until their setters
 * run.
 */
package app.push;

import android.graphics.Bitmap;

public class TitledImage {

    private String title;
    private String subtitle;
    private String caption;
    private Bitmap icon;
    public TitledImage(String title, String subtitle) {
        this.title = title;
        this.subtitle = subtitle;
    }
    public String getCaption(){
        return caption;
    }
    public Bitmap getIcon(){
        return icon;
    }
    public String getTitle() {
        return title;
    }
    public String getSubtitle() {
        return subtitle;
    }
    public void setCaption(String caption){
        this.caption = caption;
    }
    public void setIcon(Bitmap icon) {
        this.icon = icon;
    }
    public void setTitle(String title) {
        this.title = title;
    }
    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }
}
