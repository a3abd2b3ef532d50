/*
 * Parses one comma-separated contribution line into a text, a fixed ok_medium image and a name
 * joined from the remaining fields.
 */
package mic.app.gastosdiarios.models;

import mic.app.gastosdiarios.R;

public class ModelContribution {
    private String name, contribution;
    private int image;


    public ModelContribution(String item) {

        // The first field stays untrimmed as the contribution, and up to three more are trimmed
        // and joined with ", ". One field, or more than four, leaves name null, and a line of only
        // commas splits to no fields and sets nothing.
        String[] elements = item.split(",");

        if (elements.length > 0) {

            this.image = R.drawable.ok_medium;
            this.contribution = elements[0];

            if (elements.length == 2) {
                this.name = elements[1].trim();
            }
            if (elements.length == 3) {
                this.name = elements[1].trim() + ", " + elements[2].trim();
            }
            if (elements.length == 4) {
                this.name = elements[1].trim() + ", " + elements[2].trim() + ", " + elements[3].trim();
            }
        }
    }


    public String getContribution() {
        return this.contribution;
    }

    public int getImageView() {
        return this.image;
    }

    public String getName() {
        return this.name;
    }

}
