/*
 * Holds one batch of transfers identified by id, with per-item records kept in an
 * insertion-ordered list, plus a separate header record and a display picture. Callers add items,
 * then drive the batch by fetching the next non-complete item and marking items complete by index
 * or by photo URL. Counts and the percentage are computed from item statuses on each call. The
 * set-level transferStatus and errorNumber are plain fields that the mark methods and callers
 * update. Both the class and its item type implement Serializable, so any field added to either
 * must be serializable too.
 */
package com.taltenix.fbphoto.transfer;

import java.io.Serializable;
import java.util.ArrayList;

public class TransferFbObjectSet implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Both waiting constants are 0, the default of an unset int, so a newly created item reads as
     * waiting in either direction.
     */
    public static int TRANSFER_STATUS_WAITING_DOWNLOADING = 0;
    public static int TRANSFER_STATUS_WAITING_UPLOADING = 0;
    public static int TRANSFER_STATUS_TRANSFERING = 1;
    public static int TRANSFER_STATUS_COMPLETE = 3;

    /**
     * This is a per-item record whose fields are public and set directly by callers;
     * transferStatus is compared against the constants above.
     */
    static public class TransferSingleObject implements Serializable {
        private static final long serialVersionUID = 2L;
        public String fbObjectId;
        public String photoUrl;
        public String photoUrl_small;
        public boolean isVideo;
        public String fileSavePath;
        public int transferStatus;
        public boolean transferSuccessful;
        public String additionalMessage;

        public void setTransferStatus(int status) {
            transferStatus = status;
        }
    }

    public String id;
    public String displayName;
    private String displayPhoto;
    public boolean isUpload;
    public int errorNumber;
    private TransferSingleObject transferHeader;
    /**
     * List order defines the index used by getSingleObject, markTransfer(int, ...) and
     * getNextUntransferObject(int), and it also sets the order of every scan.
     */
    private ArrayList<TransferSingleObject> transferOjbects = new ArrayList<TransferSingleObject>();
    public int transferStatus;

    protected TransferFbObjectSet(String setId, String displayName) {
        this.id = setId;
        this.displayName = displayName;
        displayPhoto = "";
    }

    public int size() {
        return transferOjbects.size();
    }

    public void setTransferStatus(int status) {
        transferStatus = status;
    }

    public int getTransferStatus() {
        return transferStatus;
    }

    public int getTransferErrorNumber() {
        return errorNumber;
    }

    /**
     * Returns null for any index at or past the size instead of throwing.
     */
    public TransferSingleObject getSingleObject(int index) {
        if (index >= transferOjbects.size())
            return null;
        return transferOjbects.get(index);
    }

    public void addHeader(TransferSingleObject photoEntry) {
        transferHeader = photoEntry;
    }

    public TransferSingleObject getHeader() {
        return transferHeader;
    }

    /**
     * Rejects an item whose fbObjectId matches one already present, with two null ids counting as
     * equal; it returns false and leaves the list unchanged, and each call scans the whole list.
     */
    public boolean addSingleObject(TransferSingleObject newOjbect) {
        for (TransferSingleObject currObject : transferOjbects) {
            if (currObject.fbObjectId == null ? newOjbect.fbObjectId == null
                    : currObject.fbObjectId.equals(newOjbect.fbObjectId)) {
                return false;
            }
        }
        transferOjbects.add(newOjbect);
        return true;
    }

    public int getTransferCompleteNumber() {
        int number = 0;
        for (TransferSingleObject obj : transferOjbects) {
            if (obj.transferStatus == TRANSFER_STATUS_COMPLETE) {
                number++;
            }
        }
        return number;
    }

    /**
     * Returns the small URL of the first item in list order whose status is transferring, or null
     * when there is none.
     */
    public String getTransferingPhotoSmallUrl() {
        String url = null;
        for (TransferSingleObject obj : transferOjbects) {
            if (obj.transferStatus == TRANSFER_STATUS_TRANSFERING) {
                url = obj.photoUrl_small;
                break;
            }
        }
        return url;
    }

    /**
     * Integer division rounds down, so 3 of 8 complete gives 300 / 8 = 37; an empty set reports
     * 100.
     */
    public int getTransferCompletePercent() {
        if (size() == 0)
            return 100;
        return getTransferCompleteNumber() * 100 / size();
    }

    /**
     * Items marked failed are still complete, so this never returns them again.
     */
    public TransferSingleObject getNextUntransferObject() {
        for (TransferSingleObject obj : transferOjbects) {
            if (obj.transferStatus != TRANSFER_STATUS_COMPLETE) {
                return obj;
            }
        }
        return null;
    }

    /**
     * Scanning starts at index, so an index at or past the size returns null.
     */
    public TransferSingleObject getNextUntransferObject(int index) {
        TransferSingleObject obj = null;
        for (int i = index; i < size(); i++) {
            obj = transferOjbects.get(i);
            if (obj.transferStatus != TRANSFER_STATUS_COMPLETE) {
                return obj;
            }
        }
        return null;
    }

    public void setDislayPicture(String picture) {
        this.displayPhoto = picture;
    }

    public String getDisplayPicture() {
        return displayPhoto;
    }

    /**
     * Only the items and the header are removed; id, names, display picture, statuses and
     * errorNumber keep their values.
     */
    public void clear() {
        transferOjbects.clear();
        transferHeader = null;
    }

    /**
     * The item is always set to complete, with success recorded separately; each failed mark adds
     * one to errorNumber, so marking the same item failed twice counts two errors. An index at or
     * past the size changes nothing.
     */
    public void markTransfer(int index, boolean transferComplete, boolean isSuccessful) {
        if (index < transferOjbects.size()) {
            TransferSingleObject transferObject = transferOjbects.get(index);
            transferObject.transferStatus = TRANSFER_STATUS_COMPLETE;
            transferObject.transferSuccessful = isSuccessful;
            if (!isSuccessful) {
                errorNumber++;
            }
        }
    }

    /**
     * Only the first item whose photoUrl equals url is marked; a null url or no match changes
     * nothing.
     */
    public void markTransfer(String url, boolean transferComplete, boolean isSuccessful) {
        if (url == null) {
            return;
        }
        for (TransferSingleObject obj : transferOjbects) {
            if (url.equals(obj.photoUrl)) {
                obj.transferStatus = TRANSFER_STATUS_COMPLETE;
                obj.transferSuccessful = isSuccessful;
                if (!isSuccessful) {
                    errorNumber++;
                }
                return;
            }
        }
    }

    /**
     * Equality and hash depend on id alone, so two sets with the same id but different items are
     * equal, and a HashSet keeps only the first one added.
     */
    @Override
    public int hashCode() {
        return id.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        TransferFbObjectSet other = (TransferFbObjectSet) obj;
        if (id == null) {
            if (other.id != null)
                return false;
        } else if (!id.equals(other.id))
            return false;
        return true;
    }

}
