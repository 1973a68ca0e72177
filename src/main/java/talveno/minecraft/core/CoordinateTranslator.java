/*
 * Converts points between WGS 84 longitude/latitude (EPSG:4326) and a projected reference system
 * named by an EPSG code. The static factories find that code in projection-file or HTML text, trim
 * it and build an instance from "EPSG:" plus the code. They return null when no code is found.
 * Each conversion builds a fresh proj4j transform between the instance's system and the shared WGS
 * 84 system.
 */
package talveno.minecraft.core;

import com.google.common.io.Files;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.locationtech.proj4j.BasicCoordinateTransform;
import org.locationtech.proj4j.CRSFactory;
import org.locationtech.proj4j.CoordinateReferenceSystem;
import org.locationtech.proj4j.CoordinateTransform;
import org.locationtech.proj4j.ProjCoordinate;

public class CoordinateTranslator {
	private final CoordinateReferenceSystem ascFileReferenceSystem;

	/**
	 * Shared by all instances; the first constructor sets it and later ones reuse it.
	 */
	private static CoordinateReferenceSystem WGS_1984_ReferenceSystem;

	public CoordinateTranslator(String formatString) {
		ascFileReferenceSystem = new CRSFactory().createFromName(formatString);
		if (WGS_1984_ReferenceSystem == null) {
			WGS_1984_ReferenceSystem = new CRSFactory().createFromName("EPSG:4326");
		}
	}
	
	/**
	 * Tries the last AUTHORITY["EPSG",...] entry of a projection file first, the projected system's
	 * own, then an HTML "EPSG Code:" paragraph; returns the captured text untrimmed but without
	 * quotes, or null if neither matches.
	 */
	public static String getEpsgCodeFromFileText(String fileText) {
		// The leading greedy (?s).* makes the match land on the last AUTHORITY entry. Both quotes
		// are optional, so AUTHORITY["EPSG","1234"] and AUTHORITY["EPSG",1234] both capture 1234.
		Pattern patternPrj = Pattern.compile("(?s).*AUTHORITY\\[\"EPSG\",\"?(.+?)\"?]");
		Pattern patternHtml = Pattern.compile("<p>EPSG Code:(.+?)</p>");
		Matcher matcher = patternPrj.matcher(fileText);
		String code = null;
		if (matcher.find()) {
			code = matcher.group(1);
		} else {
			Matcher htmlMatcher = patternHtml.matcher(fileText);
			if (htmlMatcher.find()) {
				code = htmlMatcher.group(1);
			}
		}
		System.out.println("EPSG CODE=" + code);
		return code;
	}
	
	public static CoordinateTranslator getCoordinateTranslatorFromEPSGCode(String code) {
		if (code == null) {
			throw new NullPointerException();
		}
		// Trimming strips spaces the HTML pattern captures, so " 1234 " becomes "EPSG:1234".
		return new CoordinateTranslator("EPSG:" + code.trim());	
	}
	
	/**
	 * @return  may return null if EPSG Code cannot be found
	 */
	public static CoordinateTranslator getTranslatorFromFileText(String prjFileContents) {
		String epsgCode = getEpsgCodeFromFileText(prjFileContents);
		return epsgCode == null ? null : getCoordinateTranslatorFromEPSGCode(epsgCode);
	}
	
	public static CoordinateTranslator getTranslatorFromFile(File file) throws IOException {
		String epsgCode = getEPSGCodeFromFile(file);
		return epsgCode == null ? null : getCoordinateTranslatorFromEPSGCode(epsgCode);
	}
	
	public static String getEPSGCodeFromFile(File file) throws IOException {
		// Reads the whole file with the platform default charset.
		return getEpsgCodeFromFileText(Files.asCharSource(file, Charset.defaultCharset()).read());
	}
	
	public Point convertGpsToAsc(Coordinate coordinate) {
		if (coordinate == null) {
			throw new NullPointerException("coordinate");
		}
		ProjCoordinate targetCoordinate = new ProjCoordinate();
		// proj4j takes x as longitude and y as latitude, hence the argument order.
		createGpsToAscTransform().transform(new ProjCoordinate(coordinate.getLongitude(), coordinate.getLatitude()), targetCoordinate);
		// Casting truncates toward zero, so an easting of 512345.9 becomes 512345.
		return new Point((int)targetCoordinate.x, (int)targetCoordinate.y);
	}
		
	private CoordinateTransform createGpsToAscTransform() {
		return new BasicCoordinateTransform(WGS_1984_ReferenceSystem, ascFileReferenceSystem);
	}
	
	private CoordinateTransform createAscToGpsTransform() {
		return new BasicCoordinateTransform(ascFileReferenceSystem, WGS_1984_ReferenceSystem);
	}
		
	public Coordinate convertAscToGps(Point filePoint) {
		return convertAscToGps(filePoint.getX(), filePoint.getY());
	}
	
	public Coordinate convertAscToGps(int x, int y) {
		ProjCoordinate targetCoordinate = new ProjCoordinate();
		createAscToGpsTransform().transform(new ProjCoordinate(x, y), targetCoordinate);
		// The result swaps back: y (latitude) comes first, as at the CoordinateImpl(latitude,
		// longitude) call in the repository.
		return new CoordinateImpl(targetCoordinate.y, targetCoordinate.x);
	}
	
	
}
