package org.jalvirix.updatesys.client;

/**
 * Progress made of consecutive steps. Each step covers a share (its volume) of the total 1.0;
 * getValue() is the volume of all finished steps plus the finished part of the current step.
 */
public class ModuleProgress {
    private double  finishedVolume   = 0;
    private double  stepVolume       = 1;
    private double  stepValue        = 0;
    private boolean stepVolumeLocked = false;
    private volatile boolean indeterminated = false;
    private volatile Object stepID = null;

    public ModuleProgress() {
    }

    /**
     * value is the finished part of the current step, clipped to 0..1.
     */
    public void setStepValue(double value) {
        synchronized (this) {
            this.stepValue = Math.max(0, Math.min(1, value));
        }
    }

    /**
     * A total of 0 or less counts as nothing done.
     */
    public void setStepValue(long value, long total) {
        this.setStepValue(total > 0 ? (double) value / total : 0);
    }

    /**
     * Sets the share of the current step. It is clipped so that all steps together never exceed 1.
     * While locked, the call is ignored.
     */
    public void setStepVolume(double stepVolume) {
        synchronized (this) {
            if (!this.stepVolumeLocked) {
                this.stepVolume = Math.max(0, Math.min(stepVolume, 1 - this.finishedVolume));
            }
        }
    }

    public void setStepVolumeLocked(boolean locked) {
        synchronized (this) {
            this.stepVolumeLocked = locked;
        }
    }

    public void setStepID(Object stepIdentifier) {
        this.stepID = stepIdentifier;
    }

    public Object getStepID() {
        return this.stepID;
    }

    public void setIndeterminated(boolean indeterminated) {
        this.indeterminated = indeterminated;
    }

    public boolean isIndeterminated() {
        return this.indeterminated;
    }

    /**
     * Completes the current step (through setStepValue, so overrides see the full value). The
     * next step covers the rest of the total until setStepVolume says otherwise.
     */
    public void fillStep() {
        this.setStepValue(1d);
        synchronized (this) {
            this.finishedVolume = Math.min(1, this.finishedVolume + this.stepVolume);
            this.stepValue = 0;
            this.stepVolume = 1 - this.finishedVolume;
        }
    }

    public void reset() {
        synchronized (this) {
            this.finishedVolume = 0;
            this.stepVolume = 1;
            this.stepValue = 0;
            this.stepID = null;
        }
    }

    /**
     * @return the overall progress, 0..1
     */
    public double getValue() {
        synchronized (this) {
            return this.finishedVolume + this.stepVolume * this.stepValue;
        }
    }
}
