/*
 * Converts vehicle readings held in metric units (km, L/100km, °C, kPa, liters) into imperial
 * values and labels for display, and adds helpers for windowed averages and hashing.
 * UnitPreferences holds one imperial flag and a Context. Its toDisplay methods pass a value
 * through or convert it, its format methods turn the result into text, and its unit methods look
 * up the matching label in string resources. SlidingWindow keeps a bounded queue with a running
 * sum and a lazily cached maximum. TimedAverage adds a parallel queue of timestamps so entries can
 * be evicted by age, and RatioWindow pairs two of these to report a percentage over a recent
 * period.
 */
package com.zaltavan.zaltavan;

import android.content.Context;

import com.zaltavan.cvtz50demo.R;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayDeque;
import java.util.Locale;

public class UnitConverter {

    /**
     * Every conversion and label depends on the single imperial flag, so calling setImperial
     * switches all later output at once.
     */
    public static class UnitPreferences {

        private boolean imperial = false;
        private Context context = null;

        public UnitPreferences(Context context, boolean imperial) {
            this.context = context;
            setImperial(imperial);
        }

        public double toDisplayConsumption(double l100km) {
            return imperial ? l100kmToMpg(l100km) : l100km;
        }

        public String getConsumptionHourUnit() {
            try {
                // A failing lookup, including one on a null context, is swallowed, and the method
                // falls back to an empty string.
                return context.getString(imperial ? R.string.consumption_hour_gallon : R.string.consumption_hour_liter);
            }
            catch (Exception e) {

            }
            return "";
        }

        public double l100kmToMpg(double l100km) {
            // Gallons per km, then km per gallon, then miles per gallon. Example: 10
            // L/100km is 0.1 L/km, or 0.0264172 gal/km, which is 37.854 km/gal, about 23.52 mpg.
            // An input of zero yields Infinity.
            double gallonsPerKm =  litersToGallons(l100km / 100.0);
            double kmPerGallon = 1.0 / gallonsPerKm;
            return kmToMiles(kmPerGallon);
        }

        public String formatConsumption(double liters) {
            // Locale.US keeps the decimal separator a dot whatever the device locale. For example,
            // 10 L/100km shows as "10.0" in metric and "23.5" in imperial.
            return String.format(Locale.US, "%.1f", toDisplayConsumption(liters));
        }


        public String getConsumptionUnit() {
            try {
                return context.getString(imperial ? R.string.consumption_mpg : R.string.consumption_l100km);
            }
            catch (Exception e) {

            }
            return "";
        }
        public double toDisplayDistance(double km) {
            return imperial ? kmToMiles(km) : km;
        }
        public int toDisplayDistanceRounded(int km) {
            // Integer counterpart of toDisplayDistance: miles are rounded to the nearest whole
            // number, so 100 km displays as 62.
            return imperial ? roundKmToMiles(km) : km;
        }

        public String formatDistance(int kmInt) {
            return String.valueOf(toDisplayDistanceRounded(kmInt));
        }

        public String getDistanceUnit() {
            try {
                return context.getString(imperial ? R.string.distance_miles : R.string.distance_km);
            }
            catch (Exception e) {

            }
            return "";
        }

        public boolean isImperial() {
            return imperial;
        }

        public void setImperial(boolean imperial) {
            this.imperial = imperial;
        }

        public String getSpeedUnit() {
            try {
                return context.getString(imperial ? R.string.speed_mph : R.string.speed_kmh);
            }
            catch (Exception e) {

            }
            return "";
        }

        public int toDisplayTemperature(int celsius) {
            return imperial ? celsiusToFahrenheit(celsius) : celsius;
        }

        public String formatTemperature(int celsius) {
            return String.valueOf(toDisplayTemperature(celsius));
        }

        public String formatTemperatureWithUnit(int celsius) {
            return formatTemperature(celsius) + getTemperatureUnit();
        }

        public String getTemperatureUnit() {
            // Unlike the other units, this label is a literal degree sign plus letter rather than
            // a string resource, so it needs no Context.
            return imperial ? "\u00B0F" : "\u00B0C";
        }

        public double toDisplayPressure(double kPa) {
            return imperial ? kpaToPsi(kPa) : kPa;
        }

        public double kpaToPsi(double kPa) {
            // Multiplies by the kPa-to-psi factor; 200 kPa gives 2900.8 psi.
            return kPa * 14.504;
        }

        public double toDisplayVolume(double liters) {
            return imperial ? litersToGallons(liters) : liters;
        }

        public double litersToGallons(double liters) {
            // Multiplies by the liters-to-US-gallons factor; l100kmToMpg also relies on this
            // method.
            return liters * 0.264172;
        }

        public String formatVolume(double liters) {
            return String.format(Locale.US, "%.1f", toDisplayVolume(liters));
        }

        public String getVolumeUnit() {
            try {
                return context.getString(imperial ? R.string.volume_gallon : R.string.volume_liter);
            }
            catch (Exception e) {

            }
            return "";
        }
    }

    public static double kmToMiles(double km) {
        return km * 0.62137119;
    }
    public static int roundKmToMiles(int km) {
        // Math.round returns a long, which is narrowed back to int; 160 km becomes 99.42 and
        // rounds to 99.
        return (int)Math.round(kmToMiles(km));
    }
    public static int celsiusToFahrenheit(int celsius) {
        // Rounds to the nearest degree; 20 °C gives 68 °F, and -40 gives -40.
        return (int)Math.round((float)celsius*9.0/5.0 + 32);
    }

    // Linear interpolation between two paired scales; forward maps curve1 to curve2, otherwise the reverse.
    public static int interpolateScale(int load, boolean forward) {
        // Any load above the last curve1 breakpoint returns 500 in both directions, before either
        // table is built.
        if (load > 243)
        {
            return 500;
        }
        // Each breakpoint is the previous one plus a step, and the variable name records the
        // resulting value, so changing one step shifts every later point.
        int c1_4 = 4;
        int c1_8 = c1_4 + 4;
        int c1_13 = c1_8 + 5;
        int c1_17 = c1_13 + 4;
        int c1_21 = c1_17 + 4;
        int c1_27 = c1_21 + 6;
        int c1_32 = c1_27 + 5;
        int c1_39 = c1_32 + 7;
        int c1_47 = c1_39 + 8;
        int c1_55 = c1_47 + 8;
        int c1_64 = c1_55 + 9;
        int c1_73 = c1_64 + 9;
        int c1_83 = c1_73 + 10;
        int c1_93 = c1_83 + 10;
        int c1_104 = c1_93 + 11;
        int c1_114 = c1_104 + 10;
        int c1_124 = c1_114 + 10;
        int c1_134 = c1_124 + 10;
        int c1_143 = c1_134 + 9;
        int c1_152 = c1_143 + 9;
        int c1_161 = c1_152 + 9;
        int c1_169 = c1_161 + 8;
        int c1_177 = c1_169 + 8;
        int c1_183 = c1_177 + 6;
        int c1_190 = c1_183 + 7;
        int c1_196 = c1_190 + 6;
        int c1_201 = c1_196 + 5;
        int c1_206 = c1_201 + 5;
        int c1_210 = c1_206 + 4;
        int c1_214 = c1_210 + 4;
        int c1_218 = c1_214 + 4;
        int c1_221 = c1_218 + 3;
        int c1_224 = c1_221 + 3;
        int c1_227 = c1_224 + 3;
        int c1_229 = c1_227 + 2;
        int c1_231 = c1_229 + 2;
        int c1_233 = c1_231 + 2;
        int c1_235 = c1_233 + 2;
        int c1_236 = c1_235 + 1;
        int c1_238 = c1_236 + 2;
        int c1_239 = c1_238 + 1;
        int c1_241 = c1_239 + 2;
        int c1_243 = c1_241 + 2;

        int c2_neg30 = -30;
        int c2_neg20 = c2_neg30 + 10;
        int c2_neg10 = c2_neg20 + 10;
        int c2_neg5 = c2_neg10 + 5;
        int c2_0 = c2_neg5 + 5;
        int c2_5 = c2_0 + 5;
        int c2_10 = c2_5 + 5;
        int c2_15 = c2_10 + 5;
        int c2_20 = c2_15 + 5;
        int c2_25 = c2_20 + 5;
        int c2_30 = c2_25 + 5;
        int c2_35 = c2_30 + 5;
        int c2_40 = c2_35 + 5;
        int c2_45 = c2_40 + 5;
        int c2_50 = c2_45 + 5;
        int c2_55 = c2_50 + 5;
        int c2_60 = c2_55 + 5;
        int c2_65 = c2_60 + 5;
        int c2_70 = c2_65 + 5;
        int c2_75 = c2_70 + 5;
        int c2_80 = c2_75 + 5;
        int c2_85 = c2_80 + 5;
        int c2_90 = c2_85 + 5;
        int c2_95 = c2_90 + 5;
        int c2_100 = c2_95 + 5;
        int c2_105 = c2_100 + 5;
        int c2_110 = c2_105 + 5;
        int c2_115 = c2_110 + 5;
        int c2_120 = c2_115 + 5;
        int c2_125 = c2_120 + 5;
        int c2_130 = c2_125 + 5;
        int c2_135 = c2_130 + 5;
        int c2_140 = c2_135 + 5;
        int c2_145 = c2_140 + 5;
        int c2_150 = c2_145 + 5;
        int c2_155 = c2_150 + 5;
        int c2_160 = c2_155 + 5;
        int c2_165 = c2_160 + 5;
        int c2_170 = c2_165 + 5;
        int c2_175 = c2_170 + 5;
        int c2_180 = c2_175 + 5;
        int c2_190 = c2_180 + 10;
        int c2_200 = c2_190 + 10;

        // Both tables have 43 strictly increasing entries, and entry i of one pairs with entry i
        // of the other.
        int[] curve1 = new int[]{c1_4, c1_8, c1_13, c1_17, c1_21, c1_27, c1_32, c1_39, c1_47, c1_55, c1_64, c1_73, c1_83, c1_93, c1_104, c1_114, c1_124, c1_134, c1_143, c1_152,
                c1_161, c1_169, c1_177, c1_183, c1_190, c1_196, c1_201, c1_206, c1_210, c1_214, c1_218, c1_221, c1_224, c1_227, c1_229, c1_231, c1_233, c1_235, c1_236, c1_238,
                c1_239, c1_241, c1_243};

        int[] curve2 = new int[]{c2_neg30, c2_neg20, c2_neg10, c2_neg5, c2_0, c2_5, c2_10, c2_15, c2_20, c2_25, c2_30, c2_35, c2_40, c2_45, c2_50, c2_55, c2_60,
                c2_65, c2_70, c2_75, c2_80, c2_85, c2_90, c2_95, c2_100, c2_105, c2_110, c2_115, c2_120, c2_125, c2_130, c2_135, c2_140, c2_145, c2_150, c2_155, c2_160,
                c2_165, c2_170, c2_175, c2_180, c2_190, c2_200};

        // Returned when no segment contains the input, for example a forward load below 4 or a
        // reverse input below -30 or between 201 and 243.
        int result = -50;
        if (forward) {
            // The loop stops at 41 because each segment reads index i+1, up to 42. A value equal
            // to a breakpoint matches the lower segment first.
            for (int i = 0; i <= 41; i++) {
                if (load >= curve1[i] && load <= curve1[i+1])
                {
                    // Integer arithmetic truncates toward zero. For a load of 10, the segment is
                    // 8..13 mapping to -20..-10, giving -20 + 10*2/5 = -16.
                    return curve2[i] + (curve2[i+1] - curve2[i]) * (load - curve1[i]) / (curve1[i+1] - curve1[i]);
                }
            }
        }
        else
        {
            for (int i = 0; i <= 41; i++) {
                if (load >= curve2[i] && load <= curve2[i+1])
                {
                    // Mirror of the forward case. For an input of 22, the segment is 20..25
                    // mapping to 47..55, giving 47 + 8*2/5 = 50.
                    return curve1[i] + (curve1[i+1] - curve1[i]) * (load - curve2[i]) / (curve2[i+1] - curve2[i]);
                }
            }
        }

        return result;
    }


    /**
     * Inner class, so each instance needs an enclosing UnitConverter. It keeps one timestamp per
     * stored value so entries can be dropped by age.
     */
    public class TimedAverage extends SlidingWindow {
        private ArrayDeque<Long> timestamps;

        public TimedAverage(int maxSize) {
            super(maxSize);
            timestamps = new ArrayDeque<>(maxSize);
        }

        @Override
        public synchronized void add(double value) {
            // Stamps the value with the current wall-clock time so evictBefore can later compare
            // against it.
            addWithTime(value, System.currentTimeMillis());
        }

        @Override
        public synchronized void clear() {
            super.clear();
            timestamps.clear();
        }

        public synchronized void addWithTime(double value, long timeMs) {
            super.add(value);
            // super.add drops the oldest value when full, so the timestamp queue is trimmed to the
            // same capacity to stay aligned with it.
            while(timestamps.size() >= capacity)
                timestamps.removeFirst();
            timestamps.addLast(timeMs);
        }

        public synchronized void evictBefore(long limitMs) {
            // Timestamps are in insertion order, so evicting from the front stops at the first
            // entry at or after the limit. Each removal drops the paired value and adjusts the
            // sum.
            while((timestamps.size() != 0) && (limitMs > timestamps.getFirst())) {
                timestamps.pollFirst();
                super.removeOldest();
            }
        }
    }

    /**
     * Bounded first-in-first-out window. The sum is updated on each add and removal, so average
     * and getSum cost nothing extra.
     */
    public class SlidingWindow {
        protected int capacity;
        private ArrayDeque<Double> values;
        private double sum;
        private double max = 0;
        /**
         * When true, max is exact for the current contents. Otherwise getMax must rescan.
         */
        private boolean maxCached = false;

        public SlidingWindow(int maxSize) {
            capacity = maxSize;
            values = new ArrayDeque<>(capacity);
        }

        synchronized private void removeOldest() {
            double oldValue = values.pollFirst();
            sum -= oldValue;
            // Removing a value equal to the cached maximum may lower the true maximum, so the
            // cache is dropped rather than recomputed here.
            if (maxCached && oldValue >= max)
                maxCached = false;
        }

        public synchronized void add(double value) {
            while(values.size() >= capacity)
                removeOldest();
            values.addLast(value);
            sum += value;

            // A new value can only raise the maximum, so a valid cache is updated in place. An
            // invalid cache stays invalid until getMax.
            if (maxCached && value > max)
                max = value;
        }

        public synchronized void clear() {
            values.clear();
            sum = 0;
            maxCached = false;
        }

        public synchronized double average() {
            // An empty window reports -10000 instead of dividing by zero.
            return values.size() == 0 ? -10000 : sum / values.size();
        }

        public synchronized double getMax() {
            if (maxCached)
                return max;

            if (size() == 0)
                return 0;

            // Rescans all values starting from a low floor. The result stays cached until a
            // removal invalidates it or clear is called.
            max = -1000000;
            for (double currentValue : values)
                if (currentValue > max)
                    max = currentValue;

            maxCached = true;
            return max;
        }

        public synchronized int size() {
            return values.size();
        }

        public synchronized double getSum() {
            return sum;
        }
    }

    /**
     * Both windows receive the same timestamp for each sample, so age-based eviction removes
     * matching pairs and the two sums cover the same samples.
     */
    public class RatioWindow {
        TimedAverage numerator;
        TimedAverage denominator;

        public RatioWindow(int maxSize) {
            numerator = new TimedAverage(maxSize);
            denominator = new TimedAverage(maxSize);
        }

        public synchronized void addSample(double numeratorValue, double denominatorValue) {
            // The time is read once so numerator and denominator entries share an identical
            // timestamp.
            long nowMs = System.currentTimeMillis();
            numerator.addWithTime(numeratorValue, nowMs);
            denominator.addWithTime(denominatorValue, nowMs);
        }

        public synchronized double getRatioPercent() {
            // Ratio of sums times 100; sums of 3 and 12 give 25. A zero denominator sum returns 0.
            return denominator.getSum() == 0 ? 0 : (numerator.getSum() * 100) / denominator.getSum();
        }

        public synchronized double getPercentageWithin(int periodMs) {
            // Eviction permanently removes old samples, so this read changes the window for every
            // later call.
            evictOlderThan(periodMs);
            return getRatioPercent();
        }

        public synchronized void evictOlderThan(int periodMs) {
            long timeLimitMs = System.currentTimeMillis() - periodMs;
            numerator.evictBefore(timeLimitMs);
            denominator.evictBefore(timeLimitMs);
        }

    }

    public static String md5Hex(String stringToHash) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");

            md.update(stringToHash.getBytes(StandardCharsets.UTF_8));
            // BigInteger with sign 1 treats the 16 digest bytes as positive, and %032x pads
            // leading zeros so the result is always 32 hex digits.
            return String.format(Locale.US, "%1$032x", new BigInteger(1, md.digest()));

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            return "";
        }
    }
}
