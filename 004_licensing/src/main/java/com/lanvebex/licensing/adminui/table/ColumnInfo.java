/*
 * Holds one table column's internal name, display name, visibility, position and width, and turns
 * the persisted part into a Base64 string and back. encode writes name, visibility, position and
 * width in that order, and decode reads them back in the same order, so the two methods must
 * change together. The display name is not written, so a decoded instance has it null until it is
 * set.
 */
package com.lanvebex.licensing.adminui.table;

import com.lanvebex.licensing.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class ColumnInfo {

    private String  columnName;
    private String  columnNlsName;
    private boolean columnVisible;
    private int     columnPosition;
    private int     columnWidth;

    public String encode() throws IOException{
        final ByteArrayOutputStream baos = new ByteArrayOutputStream();
        final DataOutputStream dos = new DataOutputStream(baos);
        // writeUTF throws a NullPointerException if the name is null, and a UTFDataFormatException
        // if its modified UTF-8 form exceeds 65535 bytes.
        dos.writeUTF(columnName);
        dos.writeBoolean(columnVisible);
        dos.writeInt(columnPosition);
        dos.writeInt(columnWidth);
        dos.close();
        return Base64.encodeToString(baos.toByteArray(), false);
    }
    
    public static ColumnInfo decode(String ser) throws IOException{
        final ByteArrayInputStream bais = new ByteArrayInputStream(Base64.decode(ser));
        final DataInputStream dis = new DataInputStream(bais);
        final ColumnInfo result = new ColumnInfo();
        // Input that ends before all four values are read fails with an EOFException rather than
        // leaving fields at their defaults.
        result.columnName = dis.readUTF();
        result.columnVisible= dis.readBoolean();
        result.columnPosition=dis.readInt();
        result.columnWidth = dis.readInt();
        dis.close();
        return result;
    }
    
    public final String getColumnName() {
        return this.columnName;
    }

    public final void setColumnName(String columnName) {
        this.columnName = columnName;
    }

    public final String getColumnNlsName() {
        return this.columnNlsName;
    }

    public final void setColumnNlsName(String columnNlsName) {
        this.columnNlsName = columnNlsName;
    }

    public final boolean isColumnVisible() {
        return this.columnVisible;
    }

    public final void setColumnVisible(boolean columnVisible) {
        this.columnVisible = columnVisible;
    }

    public final int getColumnPosition() {
        return this.columnPosition;
    }

    public final void setColumnPosition(int columnPosition) {
        this.columnPosition = columnPosition;
    }

    public final int getColumnWidth() {
        return this.columnWidth;
    }

    public final void setColumnWidth(int columnWidth) {
        this.columnWidth = columnWidth;
    }

    @Override
    public String toString() {
        // Returns the internal name, not the display name, and null when none is set.
        return columnName;
    }

}
