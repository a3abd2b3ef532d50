/*
 * Pairs a title with a list of ModelIcon items; the public position fields stay 0 until other code
 * assigns them.
 */
package mic.app.gastosdiarios.models;

import java.util.List;

public class Section {
    public int firstPosition;
    public List<ModelIcon> list;
    public int lastPosition;
    public int sectionedPosition;
    public String title;

    public Section(String title, List<ModelIcon> list) {
        this.title = title;
        this.list = list;
    }
}
