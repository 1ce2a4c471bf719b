/*
 * Scalar Kalman filter assuming a constant signal: each reading raises the error estimate p by q,
 * derives gain k from p and r, and moves x toward the reading.
 */
package kr.co.bridarel.blecarkey;

public class Kalman {
    private double q, r, p, k, x; // q-process noise, r-sensor noise, p-estimated error, k-Kalman gain, x-filtered value

    Kalman(double processNoise, double sensorNoise, double estErr, double value) {
        this.initValue(processNoise, sensorNoise, estErr, value);
    }

    /**
     * Example: p=1, q=0, r=1 gives k=0.5, so x=0 with reading 10 becomes 5 and p halves to 0.5.
     */
    public double getFilteredValue(double newValue) {
        p += q;
        k = p / (p + r);
        x += k * (newValue - x);
        p *= (1 - k);
        Logger.d("[Kalman] in q, r, p, x (k): " + newValue + "," + q + "," + r + "," + p + "," + x+ "," + k);
        return x;
    }

    public void initValue(double processNoise, double sensorNoise, double estErr, double value) {
        q = processNoise;
        r = sensorNoise;
        p = estErr;
        x = value;
    }

    public double getLastValue() {
        return x;
    }

    public void setSensor_noise(double noise) {
        r = noise;
    }
}
