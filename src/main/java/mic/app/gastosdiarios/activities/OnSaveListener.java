package mic.app.gastosdiarios.activities;

/**
 * Single-method callback; implementers do their saving when save is called.
 */
public interface OnSaveListener {
    void save();
}
