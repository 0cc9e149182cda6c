/*
 * Computes an in-place radix-2 complex FFT of a fixed power-of-two length. The constructor checks
 * the length, precomputes cosine and sine tables for half the length and builds a Blackman window.
 * fft reorders the inputs by bit reversal and then runs log2(n) butterfly stages, leaving the real
 * part in x and the imaginary part in y. The window is only returned by getWindow and is not
 * applied by fft.
 */
package com.jalsatec.processing;

public class FFTCalc {

    double cos[];
    double sin[];
    double[] window;

    int n, m;

    public FFTCalc(int n) { // n = number of points
        this.n = n;
        // m is log2 of n, for example 10 for 1024; for 1000 it truncates to 9, and since 512
        // differs from 1000 the check below throws.
        this.m = (int)(Math.log(n) / Math.log(2));

        // Make sure n is a power of 2
        if(n != (1<<m))
            throw new RuntimeException("FFT length must be power of 2");

        // precompute tables
        cos = new double[n/2];
        sin = new double[n/2];

        for(int i=0; i<n/2; i++) {
            // The negative angle gives the forward transform twiddles e^(-2*pi*i*k/n).
            cos[i] = Math.cos(-2*Math.PI*i/n);
            sin[i] = Math.sin(-2*Math.PI*i/n);
        }

        makeWindow();
    }

    /**
     * Both ends are 0.42 - 0.5 + 0.08 = 0 and the middle reaches 1; needs n above 1, since n-1 is
     * a divisor.
     */
    protected void makeWindow() { // Blackman window!
        window = new double[n];
        for(int i = 0; i < window.length; i++)
            window[i] = 0.42 - 0.5 * Math.cos(2*Math.PI*i/(n-1))
                    + 0.08 * Math.cos(4*Math.PI*i/(n-1));
    }

    /**
     * Returns the array held by this object, so changes to it affect later callers.
     */
    public double[] getWindow() {
        return window;
    }

// ------------------------------------------------------------------------

    public void fft(double[] x, double[] y) {
        int i, j, k, n1, n2, a;
        double c, s, t1, t2;

        // Bit-reverse
        j = 0;
        n2 = n/2;
        // j holds i with its bits reversed; for n = 8, i = 1 gives j = 4 and i = 3 gives j = 6,
        // and swapping only when i < j keeps each pair from being swapped twice.
        for (i=1; i < n - 1; i++) {
            n1 = n2;
            while ( j >= n1 ) {
                j = j - n1;
                n1 = n1/2;
            }
            j = j + n1;

            if (i < j) {
                t1 = x[i];
                x[i] = x[j];
                x[j] = t1;
                t1 = y[i];
                y[i] = y[j];
                y[j] = t1;
            }
        }

        // FFT
        n1 = 0;
        n2 = 1;

        // Stage i joins blocks of n1 into blocks of n2, and the twiddle index steps by n/n2, so
        // for n = 8 stage 0 uses only index 0 and stage 2 uses indices 0 to 3. x and y need at
        // least n entries.
        for (i=0; i < m; i++) {
            n1 = n2;
            n2 = n2 + n2;
            a = 0;

            for (j=0; j < n1; j++) {
                c = cos[a];
                s = sin[a];
                a +=  1 << (m-i-1);

                for (k=j; k < n; k=k+n2) {
                    t1 = c*x[k+n1] - s*y[k+n1];
                    t2 = s*x[k+n1] + c*y[k+n1];
                    x[k+n1] = x[k] - t1;
                    y[k+n1] = y[k] - t2;
                    x[k] = x[k] + t1;
                    y[k] = y[k] + t2;
                }
            }
        }
    }
}
