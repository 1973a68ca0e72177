package talveno.minecraft.core;

import com.google.common.io.Files;

import java.io.File;
import java.io.IOException;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

class ThreadedDownloader {
    private Set<String> downloadsInProgress;
    // Actually downloads the files
    private FileDownloader fileDownloader;

    public ThreadedDownloader(FileDownloader fileDownloader) {
        this.fileDownloader = fileDownloader;
        downloadsInProgress = ConcurrentHashMap.newKeySet();
    }


    /**
     * Calls FileDownloader.downloadFile() synchronously, to actually download the file.
     * If another thread is already downloading the same file, this thread will be blocked
     * until the download is complete.
     */
    public void downloadFile(String filepath, File targetFile) throws IOException {
        // add is atomic: only the thread that adds the name downloads the file, others wait for it.
        while (!downloadsInProgress.add(filepath)) {
            try {
                // Another thread is downloading the same file; wait for it to finish
                while (downloadsInProgress.contains(filepath)) {
                    Thread.sleep(100);
                }
                // Sleep a little extra, just to catch really slow filesystems
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            // If the file was successfully downloaded, return.
            // If the file doesn't exist (probably because the download failed)
            // just keep going and download it.
            if (targetFile.exists())
                return;
        }

        try {
            byte[] bytes = fileDownloader.downloadFile(filepath);

            // Save to temporary file first
            File tempFile = new File(targetFile.getParentFile(), targetFile.getName() + ".tmp");
            Files.write(bytes, tempFile);


            // Rename the file at the last minute, so that a partly written file is never read as the target.
            if (!tempFile.renameTo(targetFile))
                throw new IOException("Failed renaming file from " + tempFile.getAbsolutePath() + " to " + targetFile.getAbsolutePath());
        } finally {
            // Once downloaded, remove from list
            downloadsInProgress.remove(filepath);
        }
    }
}
