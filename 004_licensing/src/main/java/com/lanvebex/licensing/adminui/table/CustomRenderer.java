/*
 * Marks renderers whose own foreground the table keeps on unselected rows.
 */
package com.lanvebex.licensing.adminui.table;

public interface CustomRenderer {

}
