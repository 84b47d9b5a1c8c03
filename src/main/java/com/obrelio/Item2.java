package com.obrelio;

/**
 * One history row: the state icon, the state, the client's name and the date.
 */
public class Item2 {
    private int image;
    private String estado;
    private String nombre;
    private String fechaHora;

    public Item2(int image, String estado, String nombre, String fechaHora) {
        this.image = image;
        this.estado = estado;
        this.nombre = nombre;
        this.fechaHora = fechaHora;
    }

    public int getImage() {
        return image;
    }

    public String getEstado() {
        return estado;
    }

    public String getNombre() {
        return nombre;
    }

    public String getFechaHora() {
        return fechaHora;
    }
}
