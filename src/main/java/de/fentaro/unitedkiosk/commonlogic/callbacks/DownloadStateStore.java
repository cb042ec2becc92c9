package de.fentaro.unitedkiosk.commonlogic.callbacks;

import de.fentaro.unitedkiosk.commonlogic.entity.IssueDownloadState;

import java.util.List;

/**
 * Deletion is per state object, so callers pass an entry from getDownloadStates.
 */
public interface DownloadStateStore {
    List<IssueDownloadState> getDownloadStates();

    void updateDownloadState(IssueDownloadState payload);

    int deleteDownloadState(IssueDownloadState downloadState);
}
