/*
 * TripComputer takes a stream of vehicle samples through processSample and integrates speed and
 * fuel flow over time into running totals and into per-segment counters. Along the way it smooths
 * the fuel level, tracks step-value statistics at step code 4, and counts events, shifts and
 * temperature bands. Totals live in SharedPreferences: the constructor loads them and saveTotals
 * writes them back. Segment counters go to StatsDatabase through commitSegment, which
 * processSample calls about every 30 seconds and which zeroes them afterwards. previousSample and
 * olderSample hold the last two samples, and all synchronized methods share one lock.
 */
package com.zaltavan.zaltavan;

import android.app.backup.BackupManager;
import android.content.Context;
import android.content.SharedPreferences;

import java.util.Calendar;
import java.util.Locale;

class TripComputer {

    /**
     * maxControlValue and maxStepValue only ever increase in this code. The public step fields
     * cover the object's whole lifetime, while the private Secondary twins are zeroed by each
     * commitSegment.
     */
    public double maxControlValue = 0;
    public double maxStepValue = 0;
    public double runningMeanStepValue = 0;
    private double runningMeanStepValueSecondary = 0;
    public double minStepValue = 0;
    private double minStepValueSecondary = 0;
    public int stepSampleCount = 0;
    private int stepSampleCountSecondary = 0;


    private boolean driveActive = false;

    private long lastTimestamp = 0;

    /**
     * Each total/segment pair is incremented together. Only the segment half is passed to
     * accumulateMonth and reset, so totals keep growing across commits.
     */
    public int totalFourthGear = 0;
    private int segmentFourthGear = 0;

    public int totalEvents = 0;
    private int segmentEvents = 0;

    private long lastHighLoadTime = 0;
    private boolean highLoad = false;

    public int shiftCount = 0;
    private boolean shiftArmed = false;
    private int peakTemperature = 0;
    private int lowBandCount = 0;
    private int midBandCount = 0;
    private int highBandCount = 0;
    private double meanTemperature = 0;
    private int temperatureSampleCount = 0;
    private long lastSampleTime = 0;

    public double totalDistance = 0;
    private double segmentDistance = 0;

    public double totalDistanceCvtOnly = 0;
    private double segmentDistanceCvtOnly = 0;

    public double totalLiters = 0;
    private double segmentLiters = 0;

    public double totalHours = 0;
    private double segmentHours = 0;

    public double totalHoursCvtOnly = 0;
    private double segmentHoursCvtOnly = 0;

    /**
     * Starts at -1 so the first saveTotals call writes even when the summed totals are 0.
     */
    private double lastSavedTotalsSum = -1;

    public boolean batteryVoltageNotification = false;
    private boolean sustainedHighVoltage = false;

    private boolean fuelLevelMax = false;
    private boolean fuelLevelLinearized = false;

    private boolean step4TestsEnabled = true;

    public int roundedAverage = 0;
    private int lastStatisticsCode = 0;
    private double lastStatisticsValue = 0.0;
    /**
     * previousSample and olderSample form a triplet with the current sample for the
     * battery-voltage check. They are shifted only at the end of a processSample call that
     * finishes without an exception.
     */
    private Cvtz50Fragment.Sample previousSample = null;
    private Cvtz50Fragment.Sample olderSample = null;
    private Context context;
    private SharedPreferences preferences;
    /**
     * Both windows are fed only in processSample: longTermAverager with fuel and distance
     * increments, fuelLevelWindow with raw fuel levels.
     */
    UnitConverter.RatioWindow longTermAverager = new UnitConverter().new RatioWindow(1000);
    UnitConverter.SlidingWindow fuelLevelWindow = new UnitConverter().new SlidingWindow(100);
    /**
     * Stays "*" until fuelLevelWindow holds at least one value, and returns to "*" whenever a fuel
     * level above 100 empties the window.
     */
    public String fuelLevelDisplay = "*";
    public double smoothedFuelRate = 0;

    public TripComputer(Context context) {

        this.context = context;
        // All settings come from the private "cvtz50settings" file. The saved totals are restored
        // only when the keep-consumption setting is true, its default.
        this.preferences = context.getSharedPreferences("cvtz50settings", Context.MODE_PRIVATE);
        this.step4TestsEnabled = this.preferences.getBoolean("cvtz50Step4TestsEnable", true);
        this.batteryVoltageNotification = this.preferences.getBoolean("cvtz50batteryVoltageNotification", false);
        this.fuelLevelMax = this.preferences.getBoolean("cvtz50FuelLevelMax", false);
        this.fuelLevelLinearized = this.preferences.getBoolean("cvtz50FuelLevelLinearized", false);

        if (this.preferences.getBoolean("cvtz50KeepConsumptionBetweenSessions", true)) {
            this.totalDistance = this.preferences.getFloat("cvtz50totaldistance", 0);
            this.totalDistanceCvtOnly = this.preferences.getFloat("cvtz50totaldistanceCvtOnly", 0);
            this.totalLiters = this.preferences.getFloat("cvtz50totalliters", 0);
            this.totalHours = this.preferences.getFloat("cvtz50totalhours", 0);
            this.totalHoursCvtOnly = this.preferences.getFloat("cvtz50totalhoursCvtOnly", 0);
        }

        // The statsStore field initializer (null) runs before this constructor body, so this
        // assignment is the one that stays, even though the field is declared further down.
        this.statsStore = new StatsDatabase(context);
    }

    public void closeStore() {
        if (null != this.statsStore) {
            this.statsStore.close();
        }
    }

    private StatsDatabase statsStore = null;

    /**
     * Totals are stored as floats, so the cast drops precision on each save, and a reload brings
     * back the float value.
     */
    public synchronized void saveTotals() {
        double totalsSum = this.totalDistance + this.totalDistanceCvtOnly + this.totalLiters + this.totalHours + this.totalHoursCvtOnly;

        // Only a change in the summed totals triggers a write. Each total only grows, so liters
        // and hours added while distance stays the same change the sum too.
        if (totalsSum == this.lastSavedTotalsSum) {
            return;
        }
        this.lastSavedTotalsSum = totalsSum;
        SharedPreferences.Editor editor = this.preferences.edit();
        editor.putFloat("cvtz50totaldistance", (float) this.totalDistance);
        editor.putFloat("cvtz50totaldistanceCvtOnly", (float) this.totalDistanceCvtOnly);
        editor.putFloat("cvtz50totalliters", (float) this.totalLiters);
        editor.putFloat("cvtz50totalhours", (float) this.totalHours);
        editor.putFloat("cvtz50totalhoursCvtOnly", (float) this.totalHoursCvtOnly);
        // commit writes synchronously while holding this object's lock, so processSample waits
        // until the write finishes.
        editor.commit();
    }

    /**
     * Order matters: the totals and the last segment are written before the store is closed, and
     * then the platform backup service is told the app's data changed.
     */
    public void saveAndBackup() {
        this.saveTotals();
        this.commitSegment();
        this.closeStore();
        BackupManager.dataChanged("com.zaltavan.zaltavan");
    }

    /**
     * Month comes from Calendar.MONTH, which is zero-based, so January is 0. The counters are
     * zeroed even when accumulateMonth throws, because the catch is empty, and a failed write
     * loses that segment's values.
     */
    public synchronized void commitSegment() {
        try {
            int year = Calendar.getInstance().get(Calendar.YEAR);
            int month = Calendar.getInstance().get(Calendar.MONTH);
            this.statsStore.accumulateMonth(year, month, this.runningMeanStepValueSecondary, this.minStepValueSecondary,
                    this.stepSampleCountSecondary, this.segmentFourthGear, this.segmentEvents,
                    this.shiftCount, this.peakTemperature,
                    this.lowBandCount, this.midBandCount, this.highBandCount,
                    this.meanTemperature, this.temperatureSampleCount,
                    this.segmentDistance, this.segmentLiters,
                    this.segmentHours, this.segmentDistanceCvtOnly, this.segmentHoursCvtOnly,
                    this.lastStatisticsCode,
                    this.lastStatisticsValue);
        } catch (Exception e) { }
        this.runningMeanStepValueSecondary = 0.0;
        this.minStepValueSecondary = 0.0;
        this.stepSampleCountSecondary = 0;
        this.segmentFourthGear = 0;
        this.segmentEvents = 0;
        this.shiftCount = 0;
        this.peakTemperature = 0;
        this.lowBandCount = 0;
        this.midBandCount = 0;
        this.highBandCount = 0;
        this.meanTemperature = 0.0;
        this.temperatureSampleCount = 0;
        this.segmentDistance = 0.0;
        this.segmentLiters = 0.0;
        this.segmentHours = 0.0;
        this.segmentDistanceCvtOnly = 0.0;
        this.segmentHoursCvtOnly = 0.0;
    }

    /**
     * After this, the next processSample sees no older sample and clears sustainedHighVoltage.
     * Voltage evaluation resumes on the call after that, once olderSample has been refilled.
     */
    public synchronized void clearOlderSample() {
        this.olderSample = null;
    }

    /**
     * Each step depends on previousSample, which still refers to the prior call's sample until the
     * shift at the end. If any step throws, the rest of the method is skipped and the sample pair
     * is not advanced.
     */
    public synchronized void processSample(Cvtz50Fragment.Sample widgetData) {
        try {

            long deltaMs;

            // The window is fed only when both this sample and the previous one carry a
            // consumption text other than "*". Gaps of 60 seconds or more, where deltaHrs reaches
            // 60/3600, are skipped so a stale pair adds nothing.
            if (!widgetData.consumptionText.equals("*") && previousSample != null && !previousSample.consumptionText.equals("*")) {
                deltaMs = widgetData.timestamp - previousSample.timestamp;
                double deltaHrs = deltaMs / 3600000d;
                if (deltaHrs < (60d / 3600d)) {
                    longTermAverager.addSample((widgetData.fuelFlow + previousSample.fuelFlow) * deltaHrs / 2, (widgetData.vehicleSpeed + previousSample.vehicleSpeed) * deltaHrs / 2);
                }
            }
            // scaled ratio over the last ten minutes
            String.format("%.1f", smoothedFuelRate = widgetData.consumptionScale * longTermAverager.getPercentageWithin(10 * 60 * 1000));

            // A fuel level above 100 empties the window instead of being added. A level whose text
            // is "*" is simply left out.
            if (widgetData.fuelLevel > 100) {
                fuelLevelWindow.clear();
            }
            else {
                if (!widgetData.fuelLevelText.equals("*")) {
                    fuelLevelWindow.add(widgetData.fuelLevel);
                }
            }
            roundedAverage = (int) Math.round(fuelLevelMax ? fuelLevelWindow.getMax() : fuelLevelWindow.average());
            // optional quadratic linearization of the averaged value
            if (fuelLevelLinearized) {
                // The curve keeps both ends fixed and lifts the middle. For example, 50 gives
                // 100*(-0.6*0.25+0.8) = 65, while 0 stays 0 and 100 stays 100.
                roundedAverage = (int) Math.round(100 * (-0.6 * Math.pow(roundedAverage / 100d, 2) + roundedAverage / 100d * 1.6));
            }

            fuelLevelDisplay = fuelLevelWindow.size() > 0 ? String.format(Locale.US, "%d", roundedAverage) : "*";

            // Trapezoid integration. For speeds 60 and 62 over 1000 ms, deltaHrs is 1/3600 and
            // distance grows by 122*(1/3600)/2 ≈ 0.0169. Only samples with speed above 0 or fuel
            // flow above 0.001 count here.
            if (previousSample != null && (widgetData.vehicleSpeed > 0 || widgetData.fuelFlow > 0.001)) {
                deltaMs = widgetData.timestamp - previousSample.timestamp;
                double deltaHrs = deltaMs / 3600000d;
                if (deltaHrs < (60d / 3600d)) {
                    this.totalHours += deltaHrs;
                    this.segmentHours += deltaHrs;
                    this.totalDistance += (widgetData.vehicleSpeed + previousSample.vehicleSpeed) * deltaHrs / 2d;
                    this.segmentDistance += (widgetData.vehicleSpeed + previousSample.vehicleSpeed) * deltaHrs / 2d;
                    this.totalLiters += (widgetData.fuelFlow + previousSample.fuelFlow) * deltaHrs / 2d;
                    this.segmentLiters += (widgetData.fuelFlow + previousSample.fuelFlow) * deltaHrs / 2d;
                }
            }
            else if (previousSample != null && 0 == (widgetData.statusFlags & 2) && 1 == (widgetData.statusFlags & 1)) {
                deltaMs = widgetData.timestamp - previousSample.timestamp;
                double deltaHrs = deltaMs / 3600000d;
                if (deltaHrs < (60d / 3600d)) {
                    this.totalHoursCvtOnly += deltaHrs;
                    this.segmentHoursCvtOnly += deltaHrs;
                    this.totalDistanceCvtOnly += (widgetData.outputSpeed + previousSample.outputSpeed) * deltaHrs / 2d;
                    this.segmentDistanceCvtOnly += (widgetData.outputSpeed + previousSample.outputSpeed) * deltaHrs / 2d;
                }
            }

            if (this.totalDistance > 0.1d && (widgetData.vehicleSpeed <= 0 && widgetData.fuelFlow > 0.001)) {
                // currently no action
            }

            if (widgetData.controlValue > this.maxControlValue) {
                this.maxControlValue = widgetData.controlValue;
            }
            if (widgetData.stepValue > this.maxStepValue) {
                this.maxStepValue = widgetData.stepValue;
            }
            // The check runs only when notifications are enabled and a full triplet exists.
            // Otherwise the flag is cleared.
            if (this.batteryVoltageNotification && previousSample != null && null != olderSample) {

                // only evaluate when the three samples are less than 30 seconds apart
                if ((widgetData.timestamp - previousSample.timestamp < 30000) && (previousSample.timestamp - olderSample.timestamp < 30000)) {

                    // two consecutive samples over 13.0 V above 500 RPM mark a sustained high voltage
                    if (previousSample.engineRpm > 500 && olderSample.engineRpm > 500 && previousSample.batteryVoltage > 13.0d && olderSample.batteryVoltage > 13.0d) {
                        sustainedHighVoltage = true;
                    }
                    // An rpm of exactly 500 neither sets nor clears the flag: setting needs both
                    // rpm values above 500 and clearing needs one below 500, so the previous state
                    // stays.
                    if (previousSample.engineRpm < 500 || olderSample.engineRpm < 500 || olderSample.batteryVoltage < 13.0d) {
                        sustainedHighVoltage = false;
                    }

                    if (olderSample.engineRpm <= 500 && !(0 == (olderSample.statusFlags & 1) && olderSample.secondaryRpm > 500)) {
                        // making sure entire triplet was above 500 RPM
                    }
                    else if (previousSample.engineRpm <= 500 && !(0 == (previousSample.statusFlags & 1) && previousSample.secondaryRpm > 500)) {
                    }
                    else if (widgetData.engineRpm <= 500 && !(0 == (widgetData.statusFlags & 1) && widgetData.secondaryRpm > 500)) {
                    }
                    else if (previousSample.batteryVoltage <= 1.0d) {
                        // at or too close to zero never display anything
                    }
                    else if (sustainedHighVoltage) {
                        if (previousSample.batteryVoltage < 13.0d) {
                        }
                        else if (previousSample.batteryVoltage > 15.0d) {
                        }
                    }
                }
                else {
                    sustainedHighVoltage = false;
                }
            }
            else {
                sustainedHighVoltage = false;
            }

            // Both checks run in order, so a sample above 5 with P, R or N selected still ends
            // with driveActive false.
            if (widgetData.outputSpeed > 5) {
                this.driveActive = true;
            }
            if (widgetData.selectorPosition.contentEquals("P")
                    || widgetData.selectorPosition.contentEquals("R")
                    || widgetData.selectorPosition.contentEquals("N")) {
                this.driveActive = false;
            }

			/*
             * Track min and average step value at step code 4
			 */
            if (widgetData.temperature >= 50
                    && widgetData.outputSpeed == 0
                    && widgetData.engaged
                    && 4 == widgetData.stepCode
                    && (Math.abs(widgetData.controlSetpoint - 0.7d) < 0.1d)
                    && (Math.abs(widgetData.controlValue - 0.7d) < 0.1d)
                    && (
                        (widgetData.selectorPosition.contentEquals("D"))
                        || (widgetData.selectorPosition.contentEquals("L"))
                        || (widgetData.selectorPosition.contentEquals("Ds"))
                        || (widgetData.selectorPosition.contentEquals("S"))
                        || (widgetData.selectorPosition.contentEquals("M1"))
                    )
                    && this.driveActive) {
                // The first qualifying sample of each series seeds its minimum. The secondary
                // series restarts after every commitSegment, so it is reseeded separately.
                if (0 == stepSampleCount) {
                    minStepValue = widgetData.stepValue;
                }
                if (0 == stepSampleCountSecondary) {
                    minStepValueSecondary = widgetData.stepValue;
                }
                if (widgetData.stepValue < minStepValue)
                    minStepValue = widgetData.stepValue;
                if (widgetData.stepValue < minStepValueSecondary)
                    minStepValueSecondary = widgetData.stepValue;
                // Incremental mean. A mean of 10 over 3 samples plus a new value of 14 gives
                // (30+14)/4 = 11.
                runningMeanStepValue = ((runningMeanStepValue * stepSampleCount) + widgetData.stepValue) / (stepSampleCount + 1);
                stepSampleCount++;
                runningMeanStepValueSecondary = ((runningMeanStepValueSecondary * stepSampleCountSecondary) + widgetData.stepValue) / (stepSampleCountSecondary + 1);
                stepSampleCountSecondary++;
            }

			/*
             * Count events that follow a high-speed phase within 10 seconds
			 */
            if (widgetData.outputSpeed >= 40 && -30 != widgetData.stepCode) {
                this.highLoad = true;
                this.lastHighLoadTime = widgetData.timestamp;
            } else if (!widgetData.engaged) {
                this.highLoad = false;
            }
            if (widgetData.temperature >= 50
                    && widgetData.outputSpeed == 0
                    && widgetData.engaged
                    && -30 < widgetData.stepCode
                    && widgetData.timestamp - this.lastHighLoadTime < 10000
                    && (
                        (widgetData.selectorPosition.contentEquals("D"))
                        || (widgetData.selectorPosition.contentEquals("L"))
                        || (widgetData.selectorPosition.contentEquals("Ds"))
                        || (widgetData.selectorPosition.contentEquals("S"))
                        || (widgetData.selectorPosition.contentEquals("M1"))
                    )
                    && this.highLoad) {
                // Clearing highLoad means one stop counts once per high-speed phase. For example,
                // a last high-load sample at 100000 ms and a stop at 108000 ms gives 8000 < 10000,
                // so the stop counts.
                this.highLoad = false;
                this.totalEvents++;
                this.segmentEvents++;
                if (4 == widgetData.stepCode) {
                    this.totalFourthGear++;
                    this.segmentFourthGear++;
                }
                if (this.step4TestsEnabled) {
                }
            }

            // shift counter
            if (widgetData.stepCode <= 190) {
                this.shiftArmed = true;
            }
            // After a count the flag stays false until the step code drops to 190 or below, so a
            // run of qualifying samples counts once.
            if (this.shiftArmed && widgetData.stepCode > 190 && widgetData.upperRatio - widgetData.lowerRatio > 0.5 && widgetData.engineRpm - widgetData.referenceRpm > 200) {
                this.shiftCount++;
                this.shiftArmed = false;
            }
            else if (widgetData.stepCode <= 190) {
                this.shiftArmed = true;
            }

            // This compares against a statusFlags of exactly 1, not just bit 0. lastTimestamp
            // marks the sample where outputSpeed leaves 0 while both samples have flags equal to
            // 1.
            if (1 == widgetData.statusFlags && previousSample != null) {
                if (1 == previousSample.statusFlags && 0 == previousSample.outputSpeed && widgetData.outputSpeed > 0) {
                    this.lastTimestamp = widgetData.timestamp;
                }
                if (widgetData.pedalPosition > 7.5d && ((widgetData.timestamp - this.lastTimestamp) / 1000d) < 300) {

                    if ((previousSample.outputSpeed >= 50 || widgetData.outputSpeed < 50)
                            && (previousSample.outputSpeed >= 100 || widgetData.outputSpeed < 100)
                            && (previousSample.outputSpeed >= 150 || widgetData.outputSpeed < 150)
                            && previousSample.outputSpeed < 200) {
                    }
                }

            }


            // Only the most recent code and value are kept, and each commitSegment passes them on
            // unchanged.
            this.lastStatisticsCode = widgetData.statisticsCode;
            this.lastStatisticsValue = widgetData.statisticsValue;

            // at most one statistics record per 30 seconds; gaps of a minute or more only restart the timer
            if (widgetData.timestamp - lastSampleTime > 30000 || 0 == this.lastSampleTime) {
                if (widgetData.timestamp - lastSampleTime < 60000) {
                    if ((1 == (widgetData.statusFlags & 1)) && widgetData.activityLevel > 0) {

                        // Temperature is sampled only when status bit 0 is set and activityLevel
                        // is positive. The peak, mean and band counts all reset with the segment.
                        if (widgetData.temperature > this.peakTemperature) {
                            this.peakTemperature = widgetData.temperature;
                        }

                        this.meanTemperature = ((this.meanTemperature * this.temperatureSampleCount) + widgetData.temperature) / (this.temperatureSampleCount + 1);
                        this.temperatureSampleCount++;

                        // Bands split as below 50, then 50 up to but not including 90, then 90 and
                        // above.
                        if (widgetData.temperature < 50) {
                            this.lowBandCount++;
                        } else if (widgetData.temperature < 90) {
                            this.midBandCount++;
                        }
                        else {
                            this.highBandCount++;
                        }
                    }
                    // The commit runs whether or not a temperature sample was taken, so distance,
                    // fuel and event counters are flushed about every 30 seconds.
                    this.commitSegment();
                }
                lastSampleTime = widgetData.timestamp;
            }
            // The shift happens last, so every earlier check in this call saw the prior pair.
            olderSample = previousSample;
            previousSample = widgetData;
        } catch (Exception ex) {

        }
    }
};
