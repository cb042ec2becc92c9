/*
 * Holds one queued action: its payload, the listener that receives the result, and a type tag, all
 * set once in the constructor with no setters. Subclasses fix the type and payload;
 * RestoreContentQueueItem passes null data.
 */
package de.fentaro.unitedkiosk.magazine.queue;

/**
 * This class encapsulates an action which can be stored in a queue.
 */
public class QueueItem<Data, Listener> {

    /**
     * The action type
     */
    public enum ItemType {
        DETAILS_FOR_ISSUES, PURCHASE_ITEM, PURCHASE_SUBSCRIPTION, DETAILS_FOR_SUBSCRIPTIONS, RESTORE_CONTENT
    }

    private Data data;
    private Listener listener;
    private ItemType type;

    public QueueItem(Data data, Listener listener, ItemType type) {
        this.data = data;
        this.listener = listener;
        this.type = type;
    }

    public Data getData() {
        return data;
    }

    public Listener getListener() {
        return listener;
    }

    public ItemType getType() {
        return type;
    }

    @Override
    public String toString() {
        // Shows only the type, so two items of the same kind print alike.
        return "QueueItem: " + type;
    }

}
