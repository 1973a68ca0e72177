package talveno;

import java.io.File;
import java.nio.file.Files;

import standin.StandInServer;

/**
 * Starts the stand-in server of stubs/ on the loopback port that the test run's settings
 * (TALVENO_*_URL, set in the pom) point at.
 */
public final class StandIn {
    private StandIn() {
    }

    public static StandInServer start(File dataFolder, String osmXml, String places) throws Exception {
        // Temporary files, so each start gets its own copies of the OSM data and the places.
        File osm = File.createTempFile("standin", ".osm");
        Files.writeString(osm.toPath(), osmXml);
        File placesFile = File.createTempFile("standin", ".txt");
        Files.writeString(placesFile.toPath(), places);
        // The port comes from the system property standin.port, which must agree with the
        // TALVENO_*_URL settings.
        return new StandInServer(Integer.getInteger("standin.port"), dataFolder, osm, placesFile);
    }
}
