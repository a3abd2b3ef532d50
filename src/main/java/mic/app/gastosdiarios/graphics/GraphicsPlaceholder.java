package mic.app.gastosdiarios.graphics;

/**
 * En el módulo graphics se encuentran aquellas clases vinculadas a la visualización de
 * datos mediante gráficas.
 */

public final class GraphicsPlaceholder {
}
