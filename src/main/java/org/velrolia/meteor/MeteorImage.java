/*
 * Holds one radar frame's identity and the result of downloading it. The constructor fields are
 * fixed, while the state, bytes, cache flag and nextQ are filled in later through setters.
 */
package org.velrolia.meteor;

import java.util.Date;

/**
 * One radar frame (or the INFO record of a download). id is the image path on the server, index
 * the slot in the past or future list; state stays null until the download ends.
 */
public class MeteorImage {
    public enum Type { INFO, IMAGE, FUTURE }

    public enum State { SUCCESS, ERROR }

    private String id;
    private int index;
    private Type type;
    private Date date;
    private State state;
    /**
     * Null until the download delivers data.
     */
    private byte[] rawBytes;
    private boolean cached;
    /**
     * Nullable, so an unset value can be told apart from zero.
     */
    private Long nextQ;

    public MeteorImage(String id, int index, Type type, Date date) {
        this.id = id;
        this.index = index;
        this.type = type;
        this.date = date;
    }

    public String getId() {
        return id;
    }

    public int getIndex() {
        return index;
    }

    public Type getType() {
        return type;
    }

    public Date getDate() {
        return date;
    }

    public State getState() {
        return state;
    }

    public void setState(State state) {
        this.state = state;
    }

    public byte[] getRawBytes() {
        return rawBytes;
    }

    public void setRawBytes(byte[] rawBytes) {
        this.rawBytes = rawBytes;
    }

    public void setCached(boolean cached) {
        this.cached = cached;
    }

    public Long getNextQ() {
        return nextQ;
    }

    public void setNextQ(Long nextQ) {
        this.nextQ = nextQ;
    }

    @Override
    public String toString() {
        // Prints the byte count rather than the bytes, and 0 when there are none.
        return "MeteorImage{" +
                "id='" + id + '\'' +
                ", index=" + index +
                ", type=" + type +
                ", date=" + date +
                ", state=" + state +
                ", bytes=" + (rawBytes == null ? 0 : rawBytes.length) +
                ", cached=" + cached +
                ", nextQ=" + nextQ +
                '}';
    }
}
