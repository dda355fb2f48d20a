package com.velnevex.celestech.cliente.comun;

/// Cálculos PUROS de descarte por espalda: normales de cara de la malla y comprobación "la cara mira
/// en sentido contrario a la cámara". Sin estado, sin referencias a Minecraft, en arrays crudos de
/// floats.
///
/// Formato: 9 floats por vértice, 4 vértices por cara; la posición (x, y, z) va en los tres primeros
/// floats de cada vértice. La orientación se saca del PRODUCTO VECTORIAL de las diagonales de la cara.
public final class DescarteMalla {

    private DescarteMalla() {
    }

    /// Floats por cara de malla: 4 vértices × 9 floats.
    public static final int POR_CARA = 36;

    /// Normal por cara, en el sistema de coordenadas en el que vengan los vértices: el producto
    /// vectorial de las diagonales de la cara (vértices 0→2 y 1→3), sin normalizar.
    public static float[] normales(float[] datos) {
        // Trailing floats that do not fill a whole face are ignored: 80 floats give 2 faces and 6
        // normals.
        float[] normales = new float[(datos.length / POR_CARA) * 3];
        int i = 0;
        int n = 0;
        // The face must fit completely, meaning its last float at i + 35 is inside the array.
        while (i + POR_CARA - 1 < datos.length) {
            // diagonal a/c (vértices 0 y 2 de la cara)
            float acX = datos[i + 18] - datos[i];
            float acY = datos[i + 19] - datos[i + 1];
            float acZ = datos[i + 20] - datos[i + 2];
            // diagonal b/d (vértices 1 y 3 de la cara)
            float bdX = datos[i + 27] - datos[i + 9];
            float bdY = datos[i + 28] - datos[i + 10];
            float bdZ = datos[i + 29] - datos[i + 11];
            // The normal is not normalized. Only its sign against the view vector is used, so its
            // length does not matter.
            normales[n] = acY * bdZ - acZ * bdY;
            normales[n + 1] = acZ * bdX - acX * bdZ;
            normales[n + 2] = acX * bdY - acY * bdX;
            i += POR_CARA;
            n += 3;
        }
        return normales;
    }

    /// Invierte la parte 3×3 de la pose de vista y la aplica a su traslación (m30, m31, m32) para sacar
    /// la posición del OJO. Salida: ojo en {@code sale} (x,y,z).
    public static void camara(float m00, float m01, float m02,
                              float m10, float m11, float m12,
                              float m20, float m21, float m22,
                              float m30, float m31, float m32,
                              float[] sale) {
        // cofactores: reutilizados abajo para el determinante y la inversa
        float c00 = m11 * m22 - m12 * m21;
        float c01 = m12 * m20 - m10 * m22;
        float c02 = m10 * m21 - m11 * m20;
        // The determinant is expanded along the first row using the cofactors above.
        float det = m00 * c00 + m01 * c01 + m02 * c02;
        // A singular matrix gives det 0, and then idet and the eye position become infinite or
        // NaN.
        float idet = 1f / det;
        float i00 = c00 * idet;
        float i10 = c01 * idet;
        float i20 = c02 * idet;
        float i01 = (m02 * m21 - m01 * m22) * idet;
        float i11 = (m00 * m22 - m02 * m20) * idet;
        float i21 = (m01 * m20 - m00 * m21) * idet;
        float i02 = (m01 * m12 - m02 * m11) * idet;
        float i12 = (m02 * m10 - m00 * m12) * idet;
        float i22 = (m00 * m11 - m01 * m10) * idet;
        // ojo = -(traslación transformada por la inversa)
        sale[0] = -(i00 * m30 + i10 * m31 + i20 * m32);
        sale[1] = -(i01 * m30 + i11 * m31 + i21 * m32);
        sale[2] = -(i02 * m30 + i12 * m31 + i22 * m32);
    }

    /// {@code true} si la cara mira a lado opuesto del ojo.
    public static boolean deEspaldas(float[] normales, int n, float[] datos, int i, float ojoX, float ojoY, float ojoZ) {
        float fx = datos[i] - ojoX;
        float fy = datos[i + 1] - ojoY;
        float fz = datos[i + 2] - ojoZ;
        // The test uses >= 0, so a face seen exactly edge-on counts as back-facing and is culled.
        return normales[n] * fx + normales[n + 1] * fy + normales[n + 2] * fz >= 0f;
    }

    /// Descarte por espalda con la POSE delante: la normal de la cara se reconstruye por producto
    /// vectorial y se lleva al espacio de vista con la matriz de normales {@code n}; el vértice 0 se
    /// transforma con la pose (rotación {@code r} y traslación {@code tx, ty, tz}). {@code true} si la
    /// cara mira en sentido contrario al origen de ese espacio.
    public static boolean deEspaldasConPose(float[] d, int i,
                                            float r00, float r01, float r02,
                                            float r10, float r11, float r12,
                                            float r20, float r21, float r22,
                                            float tx, float ty, float tz,
                                            float n00, float n01, float n02,
                                            float n10, float n11, float n12,
                                            float n20, float n21, float n22) {
        // normal reconstruida por producto vectorial de las diagonales
        float ax = d[i];
        float ay = d[i + 1];
        float az = d[i + 2];
        float acx = d[i + 18] - ax;
        float acy = d[i + 19] - ay;
        float acz = d[i + 20] - az;
        float bdx = d[i + 27] - d[i + 9];
        float bdy = d[i + 28] - d[i + 10];
        float bdz = d[i + 29] - d[i + 11];
        float nx = acy * bdz - acz * bdy;
        float ny = acz * bdx - acx * bdz;
        float nz = acx * bdy - acy * bdx;
        // normal transformada por la matriz de normales
        float wx = n00 * nx + n10 * ny + n20 * nz;
        float wy = n01 * nx + n11 * ny + n21 * nz;
        float wz = n02 * nx + n12 * ny + n22 * nz;
        // vértice 0 transformado por la pose
        float px = r00 * ax + r10 * ay + r20 * az + tx;
        float py = r01 * ax + r11 * ay + r21 * az + ty;
        float pz = r02 * ax + r12 * ay + r22 * az + tz;
        // Eye space puts the camera at the origin, so the vector from the eye to the vertex is
        // just the transformed vertex.
        return wx * px + wy * py + wz * pz >= 0f;
    }
}
