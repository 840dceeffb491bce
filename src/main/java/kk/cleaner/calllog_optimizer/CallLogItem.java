/*
 * Mutable record for one call-log row as the loader fills it, plus a selected flag that list taps
 * change and the delete button reads. Text fields start as empty strings, and duration holds
 * seconds as text for the adapter to format.
 */
package kk.cleaner.calllog_optimizer;

public class CallLogItem {
    private String id = "";
    private String callType = "";
    private String duration = "";
    private String number = "";
    private String name = "";
    private String date = "";
    /**
     * Starts false; flipped by child taps and by group header ticks.
     */
    private boolean selected;

    public String getCallType() {
        return callType;
    }

    public void setCallType(String callType) {
        this.callType = callType;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public String getDuration() {
        return duration;
    }

    public void setDuration(String duration) {
        this.duration = duration;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public boolean isSelected() {
        return selected;
    }
}
