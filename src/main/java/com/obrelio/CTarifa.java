/*
 * Plain data holder: a number, the ints hInicio and hFin, and six float values. All are set by the
 * package-private constructor, which copies each argument into the field of the same name.
 */
package com.obrelio;

public class CTarifa {
    int numero;
    int hInicio;
    int hFin;
    float CMinima;
    float Cmin;
    float Ckm0_3;
    float Ckm3_10;
    float Ckm10_x;
    float CArranque;

    CTarifa(int numero, int hInicio, int hFin, float CMinima, float Cmin, float Ckm0_3, float Ckm3_10, float Ckm10_x, float CArranque){
        this.numero=numero;
        this.hInicio=hInicio;
        this.hFin=hFin;
        this.CMinima=CMinima;
        this.Cmin=Cmin;
        this.Ckm0_3=Ckm0_3;
        this.Ckm3_10=Ckm3_10;
        this.Ckm10_x=Ckm10_x;
        this.CArranque=CArranque;
    }
}
