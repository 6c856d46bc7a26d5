/*
 * Plain mutable holder for one order or product row: description, quantity, unique code and sale
 * number. Each field has a getter and a setter, and none is validated.
 */
package com.gallevio.elpericogo;

public class Items {
    private String descripcion;
    private int cantidad;
    private String codigounico;
    /**
     * The sale number the grid shows after '#'.
     */
    private int noventa;

    public String getDescripcion() {
        return descripcion;
    }

    public void setDescripcion(String descripcion) {
        this.descripcion = descripcion;
    }

    public int getCantidad() {
        return cantidad;
    }

    public void setCantidad(int cantidad) {
        this.cantidad = cantidad;
    }

    public String getCodigounico() {
        return codigounico;
    }

    public void setCodigounico(String codigounico) {
        this.codigounico = codigounico;
    }

    public int getNoventa() {
        return noventa;
    }

    public void setNoventa(int noventa) {
        this.noventa = noventa;
    }
}
