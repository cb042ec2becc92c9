/*
 * Manages issue files under the UnitedKiosk folder on external storage, with one sub-folder per
 * issue number. It reports paths and sizes, and it deletes single files or whole issue folders. It
 * also moves downloaded files from Documents/Leserauskunft into the matching issue folders, either
 * from one named download folder or for every top-level file at once.
 */
package de.fentaro.unitedkiosk.common.logic.plugin;

import android.os.Environment;

import de.fentaro.unitedkiosk.commonlogic.model.Issue;
import de.fentaro.unitedkiosk.commonlogic.service.IssueStore;

import java.io.File;

public class LocalStoragePlugin implements IssueStore {

    private String baseDir;

    public LocalStoragePlugin() {
        baseDir = Environment.getExternalStorageDirectory() + File.separator + "UnitedKiosk";
    }

    @Override
    public boolean fileExists(String entryPath) {
        // entryPath is used as given, not resolved against baseDir.
        File localFile = new File(entryPath);
        return localFile.exists();
    }

    @Override
    public String getIssuePath(Issue issue) {
        // For issue number 1234 this is <external storage>/UnitedKiosk/1234.
        String path = baseDir + File.separator + issue.getEbiNr();
        return path;
    }

    @Override
    public long getIssueSize(int ebiNr) {
        File file = new File(baseDir + File.separator + ebiNr);
        return getSize(file);
    }

    /**
     * Recursive sum of file lengths: a folder holding a.pdf of 100 bytes and sub/b.jpg of 50 bytes
     * gives 150. A missing path, or one that listFiles can't read, counts as 0.
     */
    private long getSize(File file) {
        if(file.exists() && file.listFiles() != null) {
            long size = 0;
            for(File children : file.listFiles()) {
                if(children.isFile()) {
                    size += children.length();
                } else {
                    size += getSize(children);
                }
            }
            return size;
        }
        return 0;
    }

    // deletes the named file from the issue folder
    @Override
    public void deletePdfFile(int ebiNr, String key) {
        if(key == null) return;
        File issueFolder = new File(baseDir + File.separator + ebiNr, key);
        if(issueFolder.exists()) {
            issueFolder.delete();
        }
    }

    @Override
    public void deleteIssue(int ebiNr) {
        File emagFolder = new File(baseDir + File.separator + ebiNr);

        // Missing folders and plain files are left alone.
        if(!emagFolder.isDirectory()) return;

        // Only entries directly inside the folder are deleted, and File.delete removes a directory
        // only when it is empty.
        for(String child : emagFolder.list()) {
            new File(emagFolder.getPath(), child).delete();
        }

        emagFolder.delete();
    }

    @Override
    public void moveLibraryDownloads(String downloadFolder, String issueFolder) {
        String downloadDir = Environment.getExternalStorageDirectory() + File.separator + "Documents" + File.separator + "Leserauskunft";
        String sourceDir = downloadDir + File.separator + downloadFolder;
        String targetDir = baseDir + File.separator + issueFolder;

        File sourceFolder = new File(sourceDir);

        // Nothing happens unless the source exists and is a directory.
        if(!sourceFolder.exists()) return;
        if(!sourceFolder.isDirectory()) return;

        String[] children = sourceFolder.list();
        for(String child : children) {
            moveFile(sourceDir, child, targetDir);
        }
    }

    // moves every file of the download folder into its issue folder
    @Override
    public void moveAllLibraryDownloads() {

        String downloadDir = Environment.getExternalStorageDirectory() + File.separator + "Documents" + File.separator + "Leserauskunft";
        File downloadFolder = new File(downloadDir);

        if(!downloadFolder.exists()) return;
        if(!downloadFolder.isDirectory()) return;

        for(String child : downloadFolder.list()) {
            String issueFolder = extractIssueFolder(child);
            moveFile(downloadDir ,child, baseDir + File.separator + issueFolder);
        }
    }

    private void moveFile(String sourceDir, String fileName, String targetDir) {
        File sourceFile = new File(sourceDir + File.separator + fileName);

        // Only plain files are moved; sub-folders are skipped.
        if(sourceFile.isDirectory()) return;

        File targetFile = new File(targetDir + File.separator + fileName);
        File targetFolder = new File(targetDir);

        // The target folder is created even when the source file turns out to be missing.
        if(!targetFolder.exists()) {
            targetFolder.mkdirs();
        }

        if(!sourceFile.exists()) return;
        // An existing target is never overwritten, and the source then stays where it is.
        if(targetFile.exists()) return;

        // renameTo's boolean result is ignored.
        sourceFile.renameTo(targetFile);
    }

    private String extractIssueFolder(String childFileName) {
        // For example, "Ausgabe_1234_a.pdf" gives "1234", "5678_a.pdf" gives "5678", and "a.pdf",
        // which has no underscore, gives "a.pdf" itself.
        String[] parts = childFileName.split("_");

        // split drops trailing empty strings, so a name made only of underscores gives no parts.
        // The empty result then moves the file straight into baseDir.
        if(parts.length == 0) return "";

        if(childFileName.contains("Ausgabe") && parts.length > 1) {
            return parts[1];
        }

        return parts[0];
    }
}
