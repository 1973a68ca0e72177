package talveno.minecraft.core.osm;

import com.google.common.io.Files;

import java.io.File;
import java.io.IOException;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.lingala.zip4j.ZipFile;

import talveno.minecraft.core.FileDownloader;

/**
 * Downloads Zip files through a file downloader, ensuring that any other thread that is trying to download the same file can wait for the original file to finish downloading.
 *
 */
class ThreadedZipDownloader {
	
	/**
	 * Concurrent set, so threads can check and add names without external locking.
	 */
	private Set<String> downloadsInProgress;
	private FileDownloader fileDownloader;
	
	public ThreadedZipDownloader(FileDownloader fileDownloader) {
		this.fileDownloader = fileDownloader;
		
		this.downloadsInProgress = ConcurrentHashMap.newKeySet(); 		
	}

	/**
	 * Checks if the given file filepath is currently being downloaded. If it is, will wait for that download to finish before
	 * returning.
	 * @param filepath filename to download
	 * @param targetUnzippedFile	The name of the file inside the zip file that we will extract
	 * @param targetZipFile The save location for the zip file
	 * @throws IOException
	 */
	public void downloadZipFile(String filepath, File targetZipFile, File targetUnzippedFile) throws IOException {
		//Wait for any other thread that is downloading this file; add is atomic, so only the thread
		//that adds the name downloads it.
		while (!downloadsInProgress.add(filepath)) {
			System.out.println("Waiting for other thread to download " + filepath);

			try {
				// Polls every 100 ms until the other thread removes the name in its finally block,
				// whether it succeeded or failed.
				while (downloadsInProgress.contains(filepath)) {
					Thread.sleep(100);
				}

				//Wait a little -- if it was reported as downloaded, it needs a little bit of time to be extracted.
				Thread.sleep(100);
			} 
			catch (InterruptedException e) {
				// An interrupt ends the wait early and falls through to the existence check.
				e.printStackTrace();
			}
			
			System.out.println("Finished waiting");

			//File should have now been downloaded.
			if (targetUnzippedFile.exists()) {
				return;
			}
		}

		try {
			byte[] bytes = fileDownloader.downloadFile(filepath);
			
			Files.write(bytes, targetZipFile);
	
			try (ZipFile zipFile =new ZipFile(targetZipFile)) {
				// Extracts every entry into the folder of the target file; the target only appears
				// if the zip holds an entry with that exact name at its root.
				zipFile.extractAll(targetUnzippedFile.getParentFile().getAbsolutePath());
	        }
	
			//Check that the file was extracted correctly.
			if (!targetUnzippedFile.exists()) {
				throw new IOException("ERROR: Zipfile "+ targetZipFile + " does not contain a file named: "+targetUnzippedFile.getName());
			}
		}
		finally {
			// Always removed, even on failure, so waiting threads are never stuck forever.
			downloadsInProgress.remove(filepath);
		}
	}
}
