/*
 * Holds a grid position (easting and northing in metres, altitude, zone) and converts it to and
 * from an Android Location in latitude and longitude, for UTM or MTM projections with NAD27 or
 * NAD83 ellipsoid constants. Both conversion directions first call initEllipsoid, which writes
 * static fields shared by every instance. Each result therefore depends on the projection and
 * datum names passed in that same call. The forward path runs in the Location constructor. The
 * inverse path runs in getLocation, which checks the stored fields and reports problems through
 * Util.showMessage instead of throwing. read parses a whitespace-separated coordinate string into
 * a new Position.
 */
package com.teldaro.geotab;

import android.content.Context;
import android.location.Location;

/** Class for UTM coordinates and conversion */
public class Position {

    public double easting; /* X (in meters) */
    public double northing; /* Y (in meters) */
    public int zone;
    /**
     * These static ellipsoid and projection constants are shared by all instances and overwritten
     * on each initEllipsoid call; they stay zero until the first conversion.
     */
    private static double mAxis; /* Semi-major axis */
    private static double mEccen; /* Squared eccentricity */
    private static double mScaleTm; /* Scale of Transverse Mercator projection */
    private static double mEastingOrg; /* Origin shift */
    public double altitude; /* Altitude */

    /** Default constructor */
    public Position() {}

    /** Constructor */
    public Position(double easting, double northing, double altitude, int zone) {
        set(easting, northing, altitude, zone);
    }

    /**
     * Copies all four fields through set; a null argument throws NullPointerException there.
     */
    public Position(Position position) {
        set(position);
    }

    /**
     * Convert from latitude and longitude to UTM coordinates.
     */
    public Position(Location location, String projName, String datumName) {
        // A null location leaves every field at zero and the static constants untouched.
        if (location == null) return;
        initEllipsoid(projName, datumName);
        double latitude = location.getLatitude();
        double longitude = location.getLongitude();
        double latitudeRadian = Math.toRadians(latitude);
        double longitudeRadian = Math.toRadians(longitude);
        double centralMeridian;
        double epsilon;
        double nu;
        double A, Tt, C;
        double M1;

        // Six-degree UTM zone: longitude -73.5 gives floor(106.5 / 6) + 1 = 18.
        zone = (int) Math.round(Math.floor((longitude + 180.0) / 6.0) + 1.0); /* UTM */
        if (projName.toUpperCase().contains("MTM")) { /* MTM */
            // MTM zones are three degrees wide and counted from the east: longitude -73.5 gives
            // floor(253.5 / 3) - 76 = 84 - 76 = 8.
            zone = (int) Math.round(Math.floor((180.0 - longitude) / 3.0) - 76.0);
        }
        // The Norway and Svalbard exceptions of the UTM grid replace the computed zone; they run
        // after the MTM branch, so they apply whatever projection was chosen.
        if (latitude >= 56.0 && latitude < 64.0 && longitude >= 3.0 && longitude < 12.0) {
            zone = 32;
        }
        if (latitude >= 72.0 && latitude < 84.0) {
            if ((longitude >= 0.0) && (longitude < 9.0)) {
                zone = 31;
            } else if ((longitude >= 9.0) && (longitude < 21.0)) {
                zone = 33;
            } else if ((longitude >= 21.0) && (longitude < 33.0)) {
                zone = 35;
            } else if ((longitude >= 33.0) && (longitude < 42.0)) {
                zone = 37;
            }
        }
        // Zone 18 gives a central meridian of 17 * 6 - 180 + 3 = -75 degrees.
        centralMeridian = (zone - 1.0) * 6.0 - 180.0 + 3.0; // UTM
        // MTM is recognised here by the false easting that initEllipsoid stored, not by projName;
        // MTM zone 8 gives 180 - 84 * 3 - 1.5 = -73.5 degrees.
        if (mEastingOrg == 304800.0) { // MTM
            centralMeridian = 180.0 - (zone + 76.0) * 3.0 - 1.5;
        }
        // epsilon is the second eccentricity squared, nu the prime vertical radius of curvature,
        // Tt and C the tangent and cosine terms, and A the longitude offset from the central
        // meridian scaled by cos(latitude).
        epsilon = (mEccen) / (1.0 - mEccen);
        nu = mAxis / Math.sqrt(1.0 - Math.sin(latitudeRadian) * mEccen * Math.sin(latitudeRadian));
        Tt = Math.tan(latitudeRadian) * Math.tan(latitudeRadian);
        C = epsilon * Math.cos(latitudeRadian) * Math.cos(latitudeRadian);
        A = (longitudeRadian - Math.toRadians(centralMeridian)) * Math.cos(latitudeRadian);
        // M1 is the meridian arc length from the equator to the latitude, expanded as a series in
        // the squared eccentricity.
        M1 = mAxis * ((1.0 - mEccen / 4.0 - 3.0 * mEccen * mEccen / 64.0 - 5.0 * mEccen * mEccen * mEccen / 256.0) * latitudeRadian
                - (3.0 * mEccen / 8.0 + 3.0 * mEccen * mEccen / 32.0 + 45.0 * mEccen * mEccen * mEccen / 1024.0)
                * Math.sin(2.0 * latitudeRadian)
                + (15.0 * mEccen * mEccen / 256.0 + 45.0 * mEccen * mEccen * mEccen / 1024.0) * Math.sin(4.0 * latitudeRadian)
                - (35.0 * mEccen * mEccen * mEccen / 3072.0) * Math.sin(6.0 * latitudeRadian));

        // The series is added to the false easting, so a point on the central meridian (A = 0)
        // gets exactly mEastingOrg.
        easting = mEastingOrg + mScaleTm * nu * (A + ((1.0 - Tt + C) * Math.pow(A, 3.0)) / 6.0
                + (5.0 - 18.0 * Tt + Tt * Tt + 72.0 * C - epsilon * 58.0) * Math.pow(A, 5.0) / 120.0);

        // No offset is added in the north, so the equator has northing zero.
        northing = mScaleTm * (M1 + ((nu * Math.tan(latitudeRadian)
                * (Math.pow(A, 2.0) / 2.0
                        + (5.0 - Tt + 9.0 * C + 4.0 * C * C) * Math.pow(A, 4.0) / 24.0
                        + (61.0 - 58.0 * Tt + Tt * Tt + 600 * C - epsilon * 330.0) * Math.pow(A, 6.0) / 720.0))));

        // Southern latitudes get a 10,000,000 m offset so that their northings stay positive.
        if (latitude < 0) { /* Southern hemisphere */
            northing += 10000000.0;
        }
        // Rounds both coordinates to the nearest millimetre.
        easting =  Math.round(easting * 1000.0) / 1000.0;
        northing = Math.round(northing * 1000.0) / 1000.0;

    }

    /**
     * Overwrites all four fields without checks; getLocation checks the zone and ranges later.
     */
    public void set(double mEasting, double mNorthing, double altitude, int zone) {
        this.easting = mEasting;
        this.northing = mNorthing;
        this.altitude = altitude;
        this.zone = zone;
    }

    public void set(Position myPosition) {
        this.easting = myPosition.easting;
        this.northing = myPosition.northing;
        this.altitude = myPosition.altitude;
        this.zone = myPosition.zone;
    }

    /**
     * Encode COORD string into a Position class
     * @param coordinate
     * @return code a Position object
     */
    public Position read(String coordinate) {
        // The current instance is ignored and a new Position is filled. Its zone stays 0, so
        // getLocation reports a zone error on it until zone is set.
        Position code = new Position();
        String coordinates = coordinate.trim();
        int index = 0;
        // Only the first three tokens are used, as easting, northing and altitude. Missing tokens
        // stay 0 and extra ones are skipped. A non-numeric token, or a blank input that splits
        // into one empty token, makes Double.valueOf throw NumberFormatException.
        for (String value : coordinates.split("\\s+")) {
            if (index == 0) {
                code.easting = Double.valueOf(value);
            }
            if (index == 1) {
                code.northing = Double.valueOf(value);
            }
            if (index == 2) {
                code.altitude = Double.valueOf(value);
            }
            ++index;
        }
        return code;
    }

    /**
     * Convert from UTM coordinates to Latitude/Longitude coordinates
     * @return Location with latitude and longitude
     */
    public Location getLocation(String projName, String datumName) {
        double lambda0 = Double.NaN;
        double C1;
        double epsilon;
        double nu; /* Rectifying latitude */
        double D, M;
        double v1;
        double R1;
        double Nt;
        double Tt;
        // The context supplies the resource strings for the error messages below.
        Context context = Info.getContext();
        // This instance is returned without coordinates set whenever one of the checks below
        // fails.
        Location location = new Location("noGPSLocation"); /* Create a default instance */

        /*
         * controle coordonnees en erreur... pour eviter d'avoir un crash
         */
        initEllipsoid(projName, datumName); // set up ellipse info
        // Zones 1 through 60 pass this check.
        if (zone < 1 || zone > 60 || Double.isNaN(zone)) {
            Util.showMessage(context.getResources().getString(R.string.COORD_RANGE_ZONE));
            return location;
        }
        if (Double.isNaN(northing)) {
            Util.showMessage(context.getResources().getString(R.string.COORD_NORTHING));
            return location;
        }
        if (Double.isNaN(easting)) {
            Util.showMessage(context.getResources().getString(R.string.COORD_EASTING));
            return location;
        }
        // The range checks are the same for both projections: northing from 0 to 10,000,000 m and
        // easting from 160,000 to 834,000 m.
        if (northing < 0 || northing > 10000000) {
            Util.showMessage(context.getResources().getString(R.string.COORD_RANGE_NORTHING));
            return location;
        }
        if (easting < 160000 || easting > 834000) {
            Util.showMessage(context.getResources().getString(R.string.COORD_RANGE_EASTING));
            return location;
        }
        if (projName.toUpperCase().contains("MTM")) {
            // An MTM zone outside 3 to 10 only shows a message; the conversion still goes on.
            if (zone < 3 || zone > 10) {
                Util.showMessage(context.getResources().getString(R.string.COORD_MTM_QUEBEC));
            }
        }
        double scale = mScaleTm;
        // e1 is the eccentricity term used in the footpoint latitude series below.
        double e1 = (1.0 - Math.sqrt(1.0 - mEccen)) / (1.0 + Math.sqrt(1.0 - mEccen));

        // x becomes the signed distance from the central meridian.
        double x = easting - mEastingOrg; // remove false easting
        double y = northing;
        // The central meridian uses the same formulas as the forward conversion, for example -75
        // degrees for UTM zone 18.
        lambda0 = (zone - 1.0) * 6.0 - 180.0 + 3.0; // UTM
        if (projName.toUpperCase().contains("MTM")) { // MTM
            lambda0 = 180 - (zone * 1.0 + 76) * 3.0 - 1.5;
        }
        epsilon = mEccen / (1.0 - mEccen);

        // nu divides the unscaled northing by the meridian arc per radian, which gives the
        // rectifying latitude. R1 then corrects it to the footpoint latitude, the latitude on the
        // central meridian with the same northing.
        nu = y / scale
                / (mAxis * (1.0 - mEccen / 4.0 - 3.0 * mEccen * mEccen / 64.0 - 5.0 * mEccen * mEccen * mEccen / 256.0));
        R1 = nu + (3 * e1 / 2.0 - 27.0 * e1 * e1 * e1 / 32.0) * Math.sin(2.0 * nu)
                + (21.0 * e1 * e1 / 16.0 - 55.0 * e1 * e1 * e1 * e1 / 32.0) * Math.sin(4.0 * nu)
                + (151.0 * e1 * e1 * e1 / 96.0) * Math.sin(6.0 * nu);

        // M and v1 are the meridional and prime vertical radii of curvature at the footpoint.
        M = mAxis * (1.0 - mEccen) / Math.pow(1.0 - mEccen * Math.sin(R1) * Math.sin(R1), 1.5);
        v1 = mAxis / Math.sqrt(1.0 - mEccen * Math.sin(R1) * Math.sin(R1)); // prime vertical radius
        Tt = Math.tan(R1) * Math.tan(R1);
        C1 = epsilon * Math.cos(R1) * Math.cos(R1);
        Nt = v1 * Math.tan(R1) / M;
        // D is the easting offset divided by the scaled prime vertical radius; the latitude and
        // longitude series are powers of D.
        D = x / (v1 * scale);
        /* Latitude */
        double phi1 = R1
                - Nt * (Math.pow(D, 2.0) / 2.0
                - (5.0 + 3.0 * Tt + 10.0 * C1 - 4.0 * Math.pow(C1, 2.0) - 9.0 * epsilon) * Math.pow(D, 4.0) / 24.0
                + (61.0 + 90.0 * Tt + 298.0 * C1 + 45.0 * Tt * Tt - 252 * epsilon - 3.0 * Math.pow(C1, 2.0))
                * Math.pow(D, 6.0) / 720.0);
        location.setLatitude(Math.toDegrees(phi1));
        /* Longitude */
        double lambda = (D - (1.0 + 2.0 * Tt + C1) * Math.pow(D, 3.0) / 6.0
                + (5.0 - 2.0 * C1 + 28.0 * Tt - 3.0 * Math.pow(C1, 2.0) + 8.0 * epsilon + 24.0 * Tt * Tt)
                * Math.pow(D, 5.0) / 120.0) / Math.cos(R1);
        // The series gives an offset in radians that is added to the central meridian in degrees;
        // altitude passes through unchanged.
        location.setLongitude(lambda0 + Math.toDegrees(lambda));
        location.setAltitude(altitude);
        return location;
    }

    /** Initialize Ellipsoid mAxis/mEccen/mScaleTm/mEastingOrg */
    private static void initEllipsoid(String projName, String datumName) {
        // Any datum name containing "27" selects the NAD27 constants and every other name selects
        // NAD83; a null name throws NullPointerException.
        if (datumName.contains("27")) { // NAD27
            mAxis = 6378206.4;
            mEccen = 0.006768658;
        } else { // assume NAD83
            mAxis = 6378137.0;
            mEccen = 0.00669438;
        }
        // This match ignores case, like the upper-cased checks in the conversion methods.
        if (projName.toUpperCase().contains("MTM")) {
            // Scale factor and false easting are the only constants that depend on the projection.
            mScaleTm = 0.9999; // MTM
            mEastingOrg = 304800.0;
        } else {
            mScaleTm = 0.9996; // UTM
            mEastingOrg = 500000.0;
        }
    }

}
