/*
 * Provides one shared instance that holds app state, along with helpers for several jobs. These
 * include reading JSON values as other types, converting units and screen densities, scaling,
 * cropping and rotating bitmaps, estimating MET from speed, formatting durations and dates,
 * turning alert text into audio clip names, and exporting trips as KML text or a paged PDF
 * logbook. initializeObject must run before instance methods that use the stored Context, the
 * exchange map or the loaded collections. It keeps the Context, reads the screen width, creates
 * the fonts and exchange map once, and restores each saved collection through
 * loadSerialisedClassFile, falling back to defaults. pdfForTrips draws each page's headings
 * through pdfDrawColumnHeadings, whose column widths match its own trip table, while the two
 * static bitmap helpers need no initialization.
 */
package com.fenrerel.roadbuddy;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Typeface;
import android.location.Location;
import android.os.Environment;
import android.util.DisplayMetrics;

import com.itextpdf.text.Document;
import com.itextpdf.text.Element;
import com.itextpdf.text.Font;
import com.itextpdf.text.Image;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.Phrase;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.BaseFont;
import com.itextpdf.text.pdf.ColumnText;
import com.itextpdf.text.pdf.GrayColor;
import com.itextpdf.text.pdf.PdfContentByte;
import com.itextpdf.text.pdf.PdfPCell;
import com.itextpdf.text.pdf.PdfPTable;
import com.itextpdf.text.pdf.PdfWriter;
import com.fenrerel.roadbuddy.DBClasses.TripPointTable;
import com.fenrerel.roadbuddy.DBClasses.TripTable;
import com.fenrerel.roadbuddy.Enums.TripType;
import com.fenrerel.roadbuddy.Enums.WorkoutInfo;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.LinkedHashMap;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Public fields of the single instance act as app-wide state. Callers reach it through getInstance
 * and must pass a Context to initializeObject before using the methods that read resources,
 * preferences, directories or the collections.
 */
public class AppSupport {

    /**
     * Created eagerly when the class loads, so getInstance never returns null. Until
     * initializeObject runs, though, the instance has no context, no exchange map and null
     * collections.
     */
    private static AppSupport anInstance = new AppSupport();
    private static final String LOGTAG = AppSupport.class.getSimpleName();

    public static final int CONTACT_PICKER_REQUEST = 1001;
    public static final int IMAGE_CAPTURE_REQUEST = 1002;
    public static final int IMAGE_GALLERY_REQUEST = 1003;

    /* General object data */
    public LinkedHashMap objectExchangeMap;
    /**
     * Read from the AccountMap file in the app's files directory by initializeObject, or a new
     * empty map when that file is absent or cannot be read.
     */
    public LinkedHashMap accountMap;
    /**
     * This and the next three lists are each restored from a file of the same name by
     * initializeObject. When there is nothing to restore, sosContacts and vehicles start empty,
     * logbookCategories gets two localised entries, and workoutInfoOrder gets time, pace and
     * distance in that order.
     */
    public ArrayList sosContacts;
    public ArrayList logbookCategories;
    public ArrayList<Vehicle> vehicles;
    public ArrayList<WorkoutInfo> workoutInfoOrder;

    /**
     * Set only by initializeObject. The methods that read strings, display metrics, preferences or
     * directories dereference it, so they throw a NullPointerException if called before
     * initialization.
     */
    private Context context;

    /**
     * These four typefaces are loaded from bundled font assets on the first initializeObject call
     * only, the one that finds objectExchangeMap still null.
     */
    public Typeface appRegularFont;
    public Typeface appItalicFont;
    public Typeface appBoldFont;
    public Typeface appBoldItalicFont;
    /**
     * Display width in pixels, read again on every initializeObject call.
     */
    public int screenWidth;

    // Private constructor prevents instantiation from other classes.
    private AppSupport() {
    }

    /**
     * AppSupport is a singleton; please use getInstance().
     */
    public static AppSupport getInstance() {
        return anInstance;
    }


    /**
     * Turns an alert message into an ordered list of audio clip names. The message is first tested
     * against five single-object sentences in a fixed order, and the first one it contains yields
     * a three-clip sequence. Otherwise an optional list heading becomes one clip, and the rest of
     * the text is scanned word by word, with numbers spoken as digit clips and known object words
     * mapped to their clips. Words that match nothing are dropped, so unrecognised text gives an
     * empty list.
     */
    public ArrayList<String> audioFileNamesForMessage(String aMessageString) {
        ArrayList<String> anArray = new ArrayList<String>();

        if (aMessageString.contains(context.getString(R.string.ambulance_vicinity))) {
            anArray.add("an");
            anArray.add("ambulance");
            anArray.add("has_been_detected_in_your_vicinity");
        } else if (aMessageString.contains(context.getString(R.string.police_vicinity))) {
            anArray.add("a");
            anArray.add("police_vehicle");
            anArray.add("has_been_detected_in_your_vicinity");
        } else if (aMessageString.contains(context.getString(R.string.bicycle_vicinity))) {
            anArray.add("a");
            anArray.add("bicycle");
            anArray.add("has_been_detected_in_your_vicinity");
        } else if (aMessageString.contains(context.getString(R.string.motorcycle_vicinity))) {
            anArray.add("a");
            anArray.add("motorcycle");
            anArray.add("has_been_detected_in_your_vicinity");
        } else if (aMessageString.contains(context.getString(R.string.pedestrian_vicinity))) {
            anArray.add("a");
            anArray.add("pedestrian");
            anArray.add("has_been_detected_in_your_vicinity");
        } else {
            // The heading is cut out of the text so that its own words are not scanned again by
            // the loop below.
            if (aMessageString.contains(context.getString(R.string.following_detected_vicinity))) {
                anArray.add("the_following_have_been_detected_in_your_vicinity");
                aMessageString = aMessageString.replace(context.getString(R.string.following_detected_vicinity), "");
            }
            // word collects letters and digits. loc counts how many of them have been read from
            // the front of aMessageString, which is only shortened when a word ends or a separator
            // is skipped.
            String word = "";
            int loc = 0;
            // Split the message into words and numbers, mapping each to an audio file name.
            while (aMessageString.length() > 0) {
                String s = aMessageString.substring(loc, loc + 1);
                boolean wordComplete = false;
                // Letters and digits extend the current word; any other character ends it.
                if (Character.isLetterOrDigit(s.toCharArray()[0])) {
                    word = word + s;
                    loc++;
                    // When the text ends on a letter or digit, there is no separator to complete
                    // the word, so it is finished here, and emptying the text ends the loop.
                    if (loc == aMessageString.length()) {
                        wordComplete = true;
                        aMessageString = "";
                    }

                } else {
                    // At a separator, loc equals the word's length, so cutting word.length()
                    // characters from the front removes exactly that word.
                    if (word.length() > 0) {
                        aMessageString = aMessageString.substring(word.length());
                        // the separator is now the first character of what is left
                        loc = 0;
                        wordComplete = true;
                    }
                    // The separator is then dropped, and loc is reset so the next pass reads from
                    // the new front of the text.
                    if (loc == aMessageString.length())
                        aMessageString = "";
                    else
                        aMessageString = aMessageString.substring(1);
                    loc = 0;
                }
                if (wordComplete) {
                    // A number becomes up to three clips: hundreds, tens and units. For 125 this
                    // gives p1, hundred, p20, p5, and for 115 it gives p1, hundred, p15, because a
                    // remainder of 20 or less takes a single clip. Exactly 100 is not above 100,
                    // so it falls to the tens step and gives p100, while 200 gives p2 and hundred
                    // only.
                    if (Character.isDigit(word.substring(0, 1).toCharArray()[0])) {
                        int number = Integer.valueOf(word);
                        if (number > 100) {
                            int hundreds = number / 100;
                            anArray.add("p" + String.valueOf(hundreds));
                            anArray.add("hundred");
                            number -= hundreds * 100;
                        }
                        if (number > 20) {
                            int tens = number / 10;
                            anArray.add("p" + String.valueOf(tens * 10));
                            number -= tens * 10;

                        }
                        if (number > 0) {
                            anArray.add("p" + String.valueOf(number));
                        }
                    } else if (word.equals(context.getString(R.string.ambulance))) {
                        anArray.add("ambulance");
                    } else if (word.equals(context.getString(R.string.ambulances))) {
                        anArray.add("ambulances");
                    } else if (word.equals(context.getString(R.string.police_vehicle))) {
                        anArray.add("police_vehicle");
                    } else if (word.equals(context.getString(R.string.police_vehicles))) {
                        anArray.add("police_vehicles");
                    } else if (word.equals(context.getString(R.string.motorcycle))) {
                        anArray.add("motorcycle");
                    } else if (word.equals(context.getString(R.string.motorcycles))) {
                        anArray.add("motorcycles");
                    } else if (word.equals(context.getString(R.string.pedestrian))) {
                        anArray.add("pedestrian");
                    } else if (word.equals(context.getString(R.string.pedestrians))) {
                        anArray.add("pedestrians");
                    } else if (word.equals(context.getString(R.string.bicycle))) {
                        anArray.add("bicycle");
                    } else if (word.equals(context.getString(R.string.bicycles))) {
                        anArray.add("bicycles");
                    }
                    word = "";
                }
            }
        }
        return anArray;
    }

    /**
     * Given a width and height, this returns a bitmap cropped to the bitmap's centre.
     */
    public Bitmap bitmapCroppedToFit(float anInWidth, float anInHeight, Bitmap aBitmap) {
        float aspectWidth;
        float aspectHeight;
        float originX;
        float originY;

        Bitmap aBmp = aBitmap;
        if (aBitmap != null) {
            float bitmapWidth = aBitmap.getWidth();
            float bitmapHeight = aBitmap.getHeight();

            if (anInWidth != bitmapWidth || anInHeight != bitmapHeight) {
                float bitmapAspectRatio = bitmapWidth / bitmapHeight;
                float inParamsAspectRatio = anInWidth / anInHeight;

                // A source that is relatively wider is matched on height and overflows in width.
                // Otherwise it is matched on width and overflows in height, so the scaled image
                // always covers the box.
                if (bitmapAspectRatio > inParamsAspectRatio) {
                    aspectHeight = anInHeight;
                    aspectWidth = aspectHeight / bitmapHeight * bitmapWidth;
                } else {
                    aspectWidth = anInWidth;
                    aspectHeight = aspectWidth / bitmapWidth * bitmapHeight;
                }
                // The origin is half the overflow, converted back to source pixels because
                // createBitmap crops before it scales. For a 400x200 bitmap and a 100x100 box,
                // aspectWidth is 200, originX is 50 * 400 / 200 = 100 and originY is 0. A 200x200
                // centre region is cut and scaled by 0.5 to 100x100.
                originX = ((anInWidth - aspectWidth) / 2 * -1) * bitmapWidth / aspectWidth;
                originY = ((anInHeight - aspectHeight) / 2 * -1) * bitmapHeight / aspectHeight;
                Matrix m = new Matrix();
                m.postScale(aspectWidth / bitmapWidth, aspectHeight / bitmapHeight);
                aBmp = Bitmap.createBitmap(aBitmap, (int) originX, (int) originY, (int) (bitmapWidth - 2 * originX), (int) (bitmapHeight - 2 * originY), m, true);
            }
        }
        return aBmp;
    }

    /**
     * Builds year-month-day from a calendar in the default time zone. The month is incremented
     * because Calendar months count from zero. No part is zero-padded, so a single-digit month or
     * day appears as one digit.
     */
    public String dateStringForWebServiceFromDate(Date aDate) {

        Calendar aCal = new GregorianCalendar();
        aCal.setTime(aDate);

        int aDay = aCal.get(Calendar.DAY_OF_MONTH);
        int aMonth = aCal.get(Calendar.MONTH) + 1;
        int aYear = aCal.get(Calendar.YEAR);

        return String.valueOf(aYear) + "-" + String.valueOf(aMonth) + "-" + String.valueOf(aDay);
    }

    public boolean shouldDimScreenDuringTrip() {
        // Reads the DimScreen flag from the private MinorPrefs file; it reads false until
        // something has stored true there.
        SharedPreferences objectPrefs = context.getSharedPreferences("MinorPrefs", Context.MODE_PRIVATE);

        return objectPrefs.getBoolean("DimScreen", false);
    }

    /**
     * Decodes an image file at a reduced size that still exceeds the requested size, in two
     * passes. The first pass reads only the dimensions; the second decodes the pixels with the
     * chosen sample size.
     */
    public static Bitmap decodeSampledBitmapFromPath(String picturePath, int reqWidth, int reqHeight) {
        // First decode with inJustDecodeBounds=true to check dimensions
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        final File pictureFile = new File(picturePath);
        BitmapFactory.decodeFile(pictureFile.toString(),
                options);

        // Calculate inSampleSize
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        // For a 4000x3000 image and a 1000x1000 request, the halves are 2000 and 1500. Both exceed
        // 1000, so the sample size doubles to 2. Then 1500 / 2 is 750, which stops the loop, and
        // the image decodes at 2000x1500. If the file cannot be decoded, its dimensions stay at
        // -1, the size stays 1, and the second decode returns null.
        if (height > reqHeight
                || width > reqWidth) {

            final int halfHeight = height / 2;
            final int halfWidth = width / 2;

            // Calculate the largest inSampleSize value that is a power of 2 and keeps both
            // height and width larger than the requested height and width.
            while ((halfHeight / inSampleSize) > reqHeight
                    && (halfWidth / inSampleSize) > reqWidth) {
                inSampleSize *= 2;
            }
        }


        options.inSampleSize = inSampleSize;

        // Decode bitmap with inSampleSize set
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(pictureFile.toString(),
                options);

    }
    /**
     * Splits whole seconds into hours, minutes and seconds, showing the unpadded hour and its
     * colon only when it is nonzero. For example, 3725 gives 1, 2 and 5, so "1:02:05", 65 gives
     * "01:05", and 36000 gives "10:00:00".
     */
    public String descriptionForDurationInSeconds(int value) {

        // Formats the duration as [h:]mm:ss.
        String aRetVal = "";
        int hours = value / (60 * 60);
        int mins = (value - (60 * 60) * hours) / 60;
        int secs = value - (60 * 60) * hours - mins * 60;
        if (hours > 0) {
            aRetVal = String.valueOf(hours) + ":";
        }

        aRetVal = aRetVal + String.format("%02d:", mins);
        aRetVal = aRetVal + String.format("%02d", secs);

        return aRetVal;
    }

    /**
     * Return the value for the given key as a Double, or 0 if it is missing or of another type.
     */
    public Double doubleFromJSONObject(JSONObject aJSONObject, String aField) {
        Double retVal = 0.0d;
        // A Boolean maps to 1 or 0. A string that is not a number raises NumberFormatException to
        // the caller, because only JSONException is caught here.
        if (aJSONObject.has(aField)) {
            try {
                Object o = aJSONObject.get(aField);

                if (o instanceof Double) {
                    retVal = (Double) o;
                } else if (o instanceof String) {
                    retVal = Double.valueOf((String) o);
                } else if (o instanceof Float) {
                    retVal = ((Float) o).doubleValue();
                } else if (o instanceof Boolean) {
                    retVal = ((Boolean) o) ? 1.0d : 0.0d;
                } else if (o instanceof Integer) {
                    retVal = ((Integer) o).doubleValue();
                }
            } catch (JSONException aJSONException) {
                aJSONException.printStackTrace();
            }
        }

        return retVal;
    }

    /**
     * Divides by the display density and adds 0.5 before truncating, which rounds halves up for
     * positive values. At density 2.0, 101 pixels gives 50.5 + 0.5 = 51.
     */
    public int dpsFromPixels(float pixelValue) {
        int retVal = 0;

        float scale = context.getResources().getDisplayMetrics().density;
        retVal = (int) (pixelValue / scale + 0.5f);

        return retVal;

    }
    /**
     * Return a unique filename using the specified extension string.
     */
    public String generateTimeStampedFileName(String anExtension) {
        // The pattern gives day, month, two-digit year, then the 12-hour clock hour, minutes,
        // seconds and milliseconds.
        SimpleDateFormat aSDF = new SimpleDateFormat("ddMMyy-hhmmss.SSS");
        String aPrefix = aSDF.format(new Date());
        // randomNumberInRange leaves out its upper bound, so this digit runs from 0 to 8. The
        // finished name has the form timestamp.digit.extension.
        String anExt = String.valueOf(randomNumberInRange(0, 9));
        anExt = anExt + "." + anExtension;

        // Put them together.
        return String.format("%s.%s", aPrefix, anExt);
    }

    /**
     * Calculate MET (Metabolic Equivalent of Task) - an indicator of energy expenditure.
     *
     * @param mSpeed Speed is in m/s as given by the Android location manager.
     * @return Float representing MET, or 0.0f if calculation criteria fails.
     */
    public float getMETValue(TripType mTripType, float mSpeed) {
        float retVal = 0.0f;

        // Do all calculations in miles / hour.
        float speed = Math.max(0.0f, (mSpeed / 1000.0f * (60.0f * 60.0f) * 0.621371f));

        // At 11.18 mph the under-12 band applies: max(5.8, 11.18 / 11.99 * 6.8) is about 6.34.
        // Below 5 mph the value rises linearly from 0 at rest.
        if (mTripType == TripType.TripTypeBicycle) {
            if (speed < 5.0f) {
                retVal = speed / 5.0f * 3.5f;
            } else if (speed < 10.0f) {
                retVal = Math.max(3.5f, speed / 9.99f * 5.8f);
            } else if (speed < 12.0f) {
                retVal = Math.max(5.8f, speed / 11.99f * 6.8f);
            } else if (speed < 14.0f) {
                retVal = Math.max(6.8f, speed / 13.99f * 8.0f);
            } else if (speed < 16.0f) {
                retVal = Math.max(8.0f, speed / 15.99f * 10.0f);
            } else if (speed < 19.0f) {
                retVal = Math.max(10.0f, speed / 18.99f * 12.0f);
            } else {
                retVal = 15.8f;
            }
        } else if (mTripType == TripType.TripTypeFoot) {
            // The foot bands have inclusive upper edges, unlike the bicycle bands. At exactly 4
            // mph this gives 6.0, and the next band is floored at that value.
            if (speed <= 4.0f) {
                retVal = speed / 4.0f * 6.0f;
            } else if (speed <= 5.0) {
                retVal = Math.max(6.0f, speed / 5.0f * 8.3f);
            } else if (speed <= 5.2) {
                retVal = Math.max(8.3f, speed / 5.2f * 9.0f);
            } else if (speed <= 6.0) {
                retVal = Math.max(9.0f, speed / 6.0f * 9.8f);
            } else if (speed <= 6.7) {
                retVal = Math.max(9.8f, speed / 6.7f * 10.5f);
            } else if (speed <= 7.0) {
                retVal = Math.max(10.5f, speed / 7.0f * 11.0f);
            } else if (speed <= 7.5) {
                retVal = Math.max(11.0f, speed / 7.5f * 11.8f);
            } else if (speed <= 8.6) {
                retVal = Math.max(11.8f, speed / 8.6f * 12.3f);
            } else if (speed <= 9.0) {
                retVal = Math.max(12.3f, speed / 9.0f * 12.8f);
            } else if (speed <= 10.0) {
                retVal = Math.max(12.8f, speed / 10f * 14.5f);
            } else if (speed <= 11.0) {
                retVal = Math.max(14.5f, speed / 11.0f * 16.0f);
            } else if (speed <= 12.0) {
                retVal = Math.max(16.0f, speed / 12.0f * 19.0f);
            } else if (speed <= 13.0) {
                retVal = Math.max(19.0f, speed / 13.0f * 19.8f);
            } else {
                retVal = 23.0f;

            }
        }

        return retVal;
    }

    /**
     * Creates an empty JPEG file in the shared public pictures directory. createTempFile adds
     * generated characters after the timestamp prefix, so two calls in the same second still get
     * different names. Failure to create the file surfaces as IOException.
     */
    public File imageFile() throws IOException {

        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";
        File storageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        File image = File.createTempFile(
                imageFileName,  /* prefix */
                ".jpg",         /* suffix */
                storageDir      /* directory */
        );

        // The absolute path is stored under CurrentPhotoPath so a later step can find the file.
        // This needs the map that initializeObject creates.
        objectExchangeMap.put("CurrentPhotoPath", image.getAbsolutePath());

        return image;
    }

    /**
     * Each call replaces the context, reads the screen width again, and reloads every saved
     * collection whose file exists. Call it before the instance methods that need the context or
     * the collections.
     */
    public void initializeObject(Context aContext) {

        context = aContext;

        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        screenWidth = metrics.widthPixels;
        // objectExchangeMap also marks the first call: the map and the four typefaces are created
        // only once, so later calls keep whatever callers have put into the map.
        if (objectExchangeMap == null) {
            objectExchangeMap = new LinkedHashMap<String, Object>();
            appRegularFont = Typeface.createFromAsset(context.getAssets(), "fonts/HelvetNeuLightRegular.otf");
            appItalicFont = Typeface.createFromAsset(context.getAssets(), "fonts/HelvetNeuLightItalic.otf");
            appBoldFont = Typeface.createFromAsset(context.getAssets(), "fonts/HelvetNeuMediumRegular.otf");
            appBoldItalicFont = Typeface.createFromAsset(context.getAssets(), "fonts/HelvetNeuMediumItalic.otf");
        }

        // Each collection comes from a file of its own name in the app's private files directory.
        // loadSerialisedClassFile returns null on any read failure, so an unreadable file falls
        // through to the default below, as does a missing file on the first call. On later calls,
        // a missing file leaves the current collection in place.
        File f = new File(context.getFilesDir(), "AccountMap");
        if (f.exists())
            accountMap = (LinkedHashMap) loadSerialisedClassFile(f);

        if (accountMap == null) {
            accountMap = new LinkedHashMap<String, Object>();
        }

        f = new File(context.getFilesDir(), "SOSContacts");
        if (f.exists())
            sosContacts = (ArrayList) loadSerialisedClassFile(f);

        if (sosContacts == null) {
            sosContacts = new ArrayList<String>();
        }

        f = new File(context.getFilesDir(), "LogbookCategories");
        if (f.exists())
            logbookCategories = (ArrayList) loadSerialisedClassFile(f);

        if (logbookCategories == null) {
            logbookCategories = new ArrayList<String>();
            logbookCategories.add(context.getString(R.string.business));
            logbookCategories.add(context.getString(R.string.personal));
        }

        f = new File(context.getFilesDir(), "Vehicles");
        if (f.exists())
            vehicles = (ArrayList<Vehicle>) loadSerialisedClassFile(f);

        if (vehicles == null) {
            vehicles = new ArrayList<Vehicle>();
        }

        f = new File(context.getFilesDir(), "WorkoutInfoOrder");
        if (f.exists())
            workoutInfoOrder = (ArrayList<WorkoutInfo>) loadSerialisedClassFile(f);

        if (workoutInfoOrder == null) {
            workoutInfoOrder = new ArrayList<WorkoutInfo>();
            workoutInfoOrder.add(WorkoutInfo.WorkoutInfoTime);
            workoutInfoOrder.add(WorkoutInfo.WorkoutInfoPace);
            workoutInfoOrder.add(WorkoutInfo.WorkoutInfoDistance);
        }
    }

    /**
     * Return the value for the given key as an Integer, or 0 if it is missing or of another type.
     */
    public Integer integerFromJSONObject(JSONObject aJSONObject, String aField) {
        Integer retVal = 0;

        // Float and Double are truncated toward zero by intValue, so 3.9 gives 3 and -3.9 gives
        // -3. A String must parse as a whole integer, so "3.5" raises NumberFormatException to the
        // caller, and a Long leaves 0.
        if (aJSONObject.has(aField)) {
            try {
                Object o = aJSONObject.get(aField);

                if (o instanceof Integer) {
                    retVal = (Integer) o;
                } else if (o instanceof String) {
                    retVal = Integer.valueOf(((String) o));
                } else if (o instanceof Float) {
                    retVal = ((Float) o).intValue();
                } else if (o instanceof Boolean) {
                    retVal = ((Boolean) o) ? 1 : 0;
                } else if (o instanceof Double) {
                    retVal = ((Double) o).intValue();
                }
            } catch (JSONException aJSONException) {
                aJSONException.printStackTrace();
            }
        }
        return retVal;
    }

    /**
     * Checks only that the text is not empty and contains both an @ and a dot somewhere, in either
     * order. So "a@b" fails and "a.b@c" passes.
     */
    public boolean isValidEmail(String target) {
        return target != null && target.length() != 0 && target.contains("@") && target.contains(".");
    }

    /**
     * A fix passes when it exists, reports a non-negative accuracy, is not older than the previous
     * fix (equal timestamps pass) and is not earlier than the start date. A null previous fix or a
     * null start date skips that check.
     */
    public boolean isValidLocation(Location currentLocation, Location lastLocation, Date startDate) {
        // Define our acceptance criteria here - if we satisfy all of them, it's a good fix.
        return (currentLocation != null &&
                currentLocation.hasAccuracy() &&
                !(currentLocation.getAccuracy() < 0) &&
                (lastLocation == null || (currentLocation.getTime() - lastLocation.getTime() >= 0)) &&
                (startDate == null || (currentLocation.getTime() >= startDate.getTime())));
    }


    /**
     * For example, 220 pounds divided by 2.20462 gives about 99.79 kg.
     */
    public float kilogramsForPounds(int somePounds) {
        return somePounds / 2.20462f;
    }

    /**
     * Return a string representing the KML format specification of the supplied trip.
     */
    public String kmlStringForTrip(TripTable aTripTable) {

        Date aDate = aTripTable.start;
        DateFormat aDF = DateFormat.getDateInstance(DateFormat.MEDIUM);
        DateFormat aDF2 = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT);
        StringBuilder aKMLBuilder = new StringBuilder();
        aKMLBuilder.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
        aKMLBuilder.append("<kml xmlns=\"http://www.opengis.net/kml/2.2\" xmlns:gx=\"http://www.google.com/kml/ext/2.2\">\n");
        aKMLBuilder.append("<Document>\n");
        aKMLBuilder.append("<Style id=\"lineStyle1\"><LineStyle><color>7f0000ff</color><width>8</width><gx:labelVisibility>1</gx:labelVisibility></LineStyle></Style>\n");
        aKMLBuilder.append("<description>" + context.getString(R.string.route) + " - " + aDF.format(aDate) + "</description>\n");
        aKMLBuilder.append("<Placemark id=\"RouteLine\">\n");
        aKMLBuilder.append("<name>Route</name>\n");
        aKMLBuilder.append("<styleUrl>#lineStyle1</styleUrl>\n");
        aKMLBuilder.append("<LineString>\n");
        aKMLBuilder.append("<tessellate>1</tessellate>\n");
        aKMLBuilder.append("<altitudeMode>clampToGround</altitudeMode>\n");
        aKMLBuilder.append("<coordinates>\n");
        // KML puts longitude first, then latitude, then altitude, which is always 0 here, and
        // separates points with spaces.
        for (int i = 0; i < aTripTable.tripPoints.size(); i++) {
            TripPointTable aTTP = aTripTable.tripPoints.get(i);
            aKMLBuilder.append(String.valueOf(aTTP.lon) + "," + String.valueOf(aTTP.lat) + ",0 ");
        }
        aKMLBuilder.append("</coordinates>\n");
        aKMLBuilder.append("</LineString>\n");
        aKMLBuilder.append("</Placemark>\n");

        // With two or fewer points, only the line is written. The first pass uses the first point
        // and the start time; the second uses the last point and the end time.
        if (aTripTable.tripPoints.size() > 2) {
            for (int i = 0; i < 2; i++) {
                TripPointTable aTTP = aTripTable.tripPoints.get(0);
                if (i == 1)
                    aTTP = aTripTable.tripPoints.get(aTripTable.tripPoints.size() - 1);

                String aTitle = "";
                if (i == 0)
                    aTitle = context.getString(R.string.start) + " - " + aDF2.format(aTripTable.start);
                else
                    aTitle = context.getString(R.string.end) + " - " + aDF2.format(aTripTable.end);

                aKMLBuilder.append("<Placemark>\n");
                aKMLBuilder.append("<name>" + aTitle + "</name>\n");
                aKMLBuilder.append("<Point><coordinates>\n");
                aKMLBuilder.append(String.valueOf(aTTP.lon) + "," + String.valueOf(aTTP.lat) + ",0 ");
                aKMLBuilder.append("</coordinates></Point>\n");
                aKMLBuilder.append("</Placemark>\n");

            }
        }

        aKMLBuilder.append("</Document>");
        aKMLBuilder.append("</kml>");

        return aKMLBuilder.toString();
    }

    /**
     * Load a serialised class file. Caller must cast the returned object.
     */
    public Object loadSerialisedClassFile(File aFile) {
        Object anObject = null;

        // The try-with-resources block closes both streams even when reading fails. Any exception,
        // whether a missing file, corrupt data or an unknown class, is logged and turns into null,
        // which callers treat as no data.
        try (FileInputStream aFIS = new FileInputStream(aFile);
             ObjectInputStream anOIS = new ObjectInputStream(aFIS)) {
            anObject = anOIS.readObject();
        } catch (Exception e) {
            e.printStackTrace();
            anObject = null;
        }

        return anObject;
    }

    /**
     * Converts to total inches, then divides by inches per metre. For example, 5 feet 10 inches is
     * 70 inches, about 1.778 m.
     */
    public float metersForFeetAndInches(int someFeet, int someInches) {
        return (someInches + someFeet * 12) / 39.3701f;
    }

    /**
     * Draws the nine upper-case column headings straight onto the page, as a one-row table with
     * rules above and below.
     */
    private void pdfDrawColumnHeadings(PdfContentByte theCB) {
        int aSideMargin = 10;


        GrayColor mediumGray = new GrayColor(0.4f);
        Font headingFont = new Font(Font.FontFamily.HELVETICA, 10, Font.BOLD);
        headingFont.setColor(mediumGray);

        try {
            PdfPTable aPDFInfoCellData = new PdfPTable(9);
            // These widths must stay the same as the trip table's in pdfForTrips, so that the
            // headings sit over their columns. They sum to 772 points: the 792-point page width
            // less a 10-point margin on each side.
            aPDFInfoCellData.setTotalWidth(new float[]{60, 70, 50, 50, 50, 140, 140, 90, 120 + 2});

            PdfPCell aCell = new PdfPCell(new Phrase(context.getString(R.string.date).toUpperCase(), headingFont));
            aCell.setBorder(Rectangle.TOP | Rectangle.BOTTOM);
            aCell.setPaddingBottom(5);
            aCell.setVerticalAlignment(Element.ALIGN_MIDDLE);
            aPDFInfoCellData.addCell(aCell);

            aCell = new PdfPCell(new Phrase(context.getString(R.string.category).toUpperCase(), headingFont));
            aCell.setBorder(Rectangle.TOP | Rectangle.BOTTOM);
            aCell.setPaddingBottom(5);
            aCell.setVerticalAlignment(Element.ALIGN_MIDDLE);
            aPDFInfoCellData.addCell(aCell);

            aCell = new PdfPCell(new Phrase(context.getString(R.string.start).toUpperCase(), headingFont));
            aCell.setBorder(Rectangle.TOP | Rectangle.BOTTOM);
            aCell.setVerticalAlignment(Element.ALIGN_MIDDLE);
            aCell.setPaddingBottom(5);
            aPDFInfoCellData.addCell(aCell);

            aCell = new PdfPCell(new Phrase(context.getString(R.string.end).toUpperCase(), headingFont));
            aCell.setBorder(Rectangle.TOP | Rectangle.BOTTOM);
            aCell.setVerticalAlignment(Element.ALIGN_MIDDLE);
            aCell.setPaddingBottom(5);
            aPDFInfoCellData.addCell(aCell);

            aCell = new PdfPCell(new Phrase(context.getString(R.string.distance_dist).toUpperCase(), headingFont));
            aCell.setBorder(Rectangle.TOP | Rectangle.BOTTOM);
            aCell.setVerticalAlignment(Element.ALIGN_MIDDLE);
            aCell.setPaddingBottom(5);
            aPDFInfoCellData.addCell(aCell);

            aCell = new PdfPCell(new Phrase(context.getString(R.string.from).toUpperCase(), headingFont));
            aCell.setBorder(Rectangle.TOP | Rectangle.BOTTOM);
            aCell.setVerticalAlignment(Element.ALIGN_MIDDLE);
            aCell.setPaddingBottom(5);
            aPDFInfoCellData.addCell(aCell);

            aCell = new PdfPCell(new Phrase(context.getString(R.string.to).toUpperCase(), headingFont));
            aCell.setBorder(Rectangle.TOP | Rectangle.BOTTOM);
            aCell.setVerticalAlignment(Element.ALIGN_MIDDLE);
            aCell.setPaddingBottom(5);
            aPDFInfoCellData.addCell(aCell);

            aCell = new PdfPCell(new Phrase(context.getString(R.string.vehicle).toUpperCase(), headingFont));
            aCell.setBorder(Rectangle.TOP | Rectangle.BOTTOM);
            aCell.setVerticalAlignment(Element.ALIGN_MIDDLE);
            aCell.setPaddingBottom(5);
            aPDFInfoCellData.addCell(aCell);

            aCell = new PdfPCell(new Phrase(context.getString(R.string.note).toUpperCase(), headingFont));
            aCell.setBorder(Rectangle.TOP | Rectangle.BOTTOM);
            aCell.setVerticalAlignment(Element.ALIGN_MIDDLE);
            aCell.setPaddingBottom(5);
            aPDFInfoCellData.addCell(aCell);

            // writeSelectedRows takes a start row and an end row; this table has one row, so only
            // that row is drawn. Its top edge is at y 532, 20 points below the bottom of the
            // date-range column at 552.
            aPDFInfoCellData.writeSelectedRows(0, 8, aSideMargin, 540 - 8, theCB);

        } catch (Exception aException) {
            aException.printStackTrace();
        }

    }

    /**
     * Generate a PDF file and return it.
     */
    public File pdfForTrips(ArrayList<TripTable> arrayOfTrips, Date aFromDate, Date aToDate) {

        // Page size in points, wider than tall. The title, heading, row and footer positions below
        // are fixed offsets in this space.
        int aWidth = 792;
        int aHeight = 612;
        int aSideMargin = 10;
        // Whole-number running total. The compound += truncates the sum to int after each trip,
        // and the running total is already whole. So for non-negative distances each trip adds
        // exactly the truncated value shown in its row.
        int aTotalDistance = 0;
        TripTable aTripTable;
        // Trips are taken in list order, 33 to a page. anIteration is the index of the first trip
        // on the current page.
        int aRowsPerPage = 33;
        int anIteration = 0;

        // The trips and the total row below them fill 33 rows a page, so the page count is
        // trips / 33 + 1 in integer division. For example, 32 trips give 1 page and 33 trips give 2
        // pages, the second holding only the total row.
        int aPageNumber = (arrayOfTrips.size() / aRowsPerPage) + 1;

        GrayColor darkGray = new GrayColor(0.2f);
        GrayColor mediumGray = new GrayColor(0.4f);
        Rectangle pageSize = new Rectangle(aWidth, aHeight);
        Document aPDFDocument = new Document(pageSize);
        PdfWriter aPDFStreamWriter;
        PdfContentByte theCB;
        PdfPTable aPDFInfoCellData;
        ColumnText ct;

        // The export always uses the same file name in the external cache directory, so each call
        // overwrites the previous logbook.
        String path = context.getExternalCacheDir().getAbsolutePath();
        File mFile = new File(path+ "/logbook.pdf");

        Font titleFont;
        Font dateRangeFont;
        Font cellFont;
        Font footerFont;

        DateFormat df1 = DateFormat.getDateInstance(DateFormat.MEDIUM);
        DateFormat df2 = DateFormat.getDateInstance(DateFormat.SHORT);

        try {
            aPDFStreamWriter = PdfWriter.getInstance(aPDFDocument, new FileOutputStream(mFile));

            aPDFDocument.open();

            theCB = aPDFStreamWriter.getDirectContent();
            BaseFont helveticaFont;
            helveticaFont = BaseFont.createFont("Helvetica", "Cp1252", false);


            BaseFont helveticaBoldFont;
            helveticaBoldFont = BaseFont.createFont("Helvetica-Bold", "Cp1252", false);

            titleFont = new Font(Font.FontFamily.HELVETICA, 22, Font.BOLD);
            titleFont.setColor(darkGray);

            dateRangeFont = new Font(Font.FontFamily.HELVETICA, 18, Font.BOLD);
            dateRangeFont.setColor(mediumGray);

            cellFont = new Font(Font.FontFamily.HELVETICA, 10, Font.NORMAL);
            cellFont.setColor(mediumGray);

            footerFont = new Font(Font.FontFamily.HELVETICA, 10, Font.NORMAL);
            footerFont.setColor(darkGray);

            Paragraph aParagraph;
            String aString;

            NumberFormat nf = NumberFormat.getNumberInstance();
            nf.setGroupingUsed(true);

            // Road Buddy icon.
            Bitmap bmp = BitmapFactory.decodeResource(context.getResources(), R.drawable.pdf_icon);
            // The icon resource is re-encoded as PNG bytes because the iText Image is built from
            // encoded image data rather than from an Android Bitmap.
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            bmp.compress(Bitmap.CompressFormat.PNG, 100, stream);
            Image png = Image.getInstance(stream.toByteArray());
            // Placed at the left margin 50 points below the top edge and scaled to half size. The
            // same Image is added to every page.
            png.setAbsolutePosition(aSideMargin, aHeight - 50);
            png.scalePercent(50f);

            // Each pass draws one complete page: icon, title, date range, headings, up to 33 rows
            // and the page number.
            for (int i = 0; i < aPageNumber; i++) {

                if (i > 0) {
                    aPDFDocument.newPage();
                }

                // Road Buddy icon.
                aPDFDocument.add(png);

                theCB.beginText();

                ct = new ColumnText(theCB);
                // Column rectangles are given as left, bottom, right and top, in points from the
                // lower-left corner. The title fills y 572 to 602, and the date range below it
                // fills 552 to 572.
                ct.setSimpleColumn(10, 612 - 40, 792 - 10, 612 - 10);

                aString = "Road Buddy " + context.getString(R.string.logbook);
                aParagraph = new Paragraph(aString, titleFont);
                ct.setAlignment(Element.ALIGN_CENTER);
                ct.addText(aParagraph);
                ct.go();

                // Add page heading.
                ct = new ColumnText(theCB);
                ct.setSimpleColumn(10, 612 - 60, 792 - 10, 612 - 40);

                aString = df1.format(aFromDate) + " " + context.getString(R.string.to) + " " + df1.format(aToDate);
                aParagraph = new Paragraph(aString, dateRangeFont);
                ct.setAlignment(Element.ALIGN_CENTER);
                ct.addText(aParagraph);
                ct.go();

                pdfDrawColumnHeadings(theCB);

                // Trip rows.
                aPDFInfoCellData = new PdfPTable(9);
                // A new table for each page holds only that page's rows; its widths mirror the
                // headings table.
                aPDFInfoCellData.setTotalWidth(new float[]{60, 70, 50, 50, 50, 140, 140, 90, 120 + 2});
                PdfPCell aCell;

                // Start printing trips from anIteration to anIteration + aRowsPerPage.
                for (int j = anIteration; j < Math.min(anIteration + aRowsPerPage, arrayOfTrips.size()); j++) {

                    // The Math.min bound stops the row loop at the end of the list, so the last
                    // page takes only the trips that remain.
                    aTripTable = (TripTable) arrayOfTrips.get(j);
                    aString = df2.format(aTripTable.start);
                    aCell = new PdfPCell(new Phrase(aString, cellFont));
                    aCell.setBorder(Rectangle.NO_BORDER);
                    aPDFInfoCellData.addCell(aCell);

                    aString = "";
                    if (aTripTable.logbookCategory == null)
                        aString = "-";
                    else
                        aString = aTripTable.logbookCategory;
                    // Text columns are cut to fixed character counts (13, 22, 22, 19 and 23) so
                    // that each entry fits its column on one line. A null value shows as a dash.
                    if (aString.length() > 13)
                        aString = aString.substring(0, 13);
                    aCell = new PdfPCell(new Phrase(aString, cellFont));
                    aCell.setBorder(Rectangle.NO_BORDER);
                    aPDFInfoCellData.addCell(aCell);


                    // Odometer readings use the default locale's grouping separators, so 12345
                    // prints as 12,345 in an English locale.
                    aString = nf.format(aTripTable.logbookStartReading);
                    aCell = new PdfPCell(new Phrase(aString, cellFont));
                    aCell.setBorder(Rectangle.NO_BORDER);
                    aPDFInfoCellData.addCell(aCell);

                    aString = nf.format(aTripTable.logbookEndReading);
                    aCell = new PdfPCell(new Phrase(aString, cellFont));
                    aCell.setBorder(Rectangle.NO_BORDER);
                    aPDFInfoCellData.addCell(aCell);

                    // Distance defaults to the measured distance in kilometres. When both odometer
                    // readings are nonzero, their difference is used instead, so readings of 1200
                    // and 1250 show 50 whatever distance was measured.
                    float aDistance = aTripTable.distanceM / 1000.0f;
                    if (aTripTable.logbookStartReading != 0 &&
                            aTripTable.logbookEndReading != 0)
                        aDistance = aTripTable.logbookEndReading - aTripTable.logbookStartReading;

                    aTotalDistance += aDistance;
                    // The row shows the distance truncated to a whole number, not rounded.
                    aString = nf.format((int) aDistance);

                    aCell = new PdfPCell(new Phrase(aString, cellFont));
                    aCell.setBorder(Rectangle.NO_BORDER);
                    aPDFInfoCellData.addCell(aCell);

                    aString = "";
                    if (aTripTable.logbookStartLocation == null)
                        aString = "-";
                    else
                        aString = aTripTable.logbookStartLocation;
                    if (aString.length() > 22)
                        aString = aString.substring(0, 22);
                    aCell = new PdfPCell(new Phrase(aString, cellFont));
                    aCell.setBorder(Rectangle.NO_BORDER);
                    aPDFInfoCellData.addCell(aCell);

                    aString = "";
                    if (aTripTable.logbookEndLocation == null)
                        aString = "-";
                    else
                        aString = aTripTable.logbookEndLocation;
                    if (aString.length() > 22)
                        aString = aString.substring(0, 22);
                    aCell = new PdfPCell(new Phrase(aString, cellFont));
                    aCell.setBorder(Rectangle.NO_BORDER);
                    aPDFInfoCellData.addCell(aCell);

                    aString = "";
                    if (aTripTable.logbookVehicleName == null)
                        aString = "-";
                    else
                        aString = aTripTable.logbookVehicleName;
                    if (aString.length() > 19)
                        aString = aString.substring(0, 19);
                    aCell = new PdfPCell(new Phrase(aString, cellFont));
                    aCell.setBorder(Rectangle.NO_BORDER);
                    aPDFInfoCellData.addCell(aCell);

                    aString = "";
                    if (aTripTable.logbookDescription == null)
                        aString = "-";
                    else
                        aString = aTripTable.logbookDescription;
                    if (aString.length() > 23)
                        aString = aString.substring(0, 23);
                    aCell = new PdfPCell(new Phrase(aString, cellFont));
                    aCell.setBorder(Rectangle.NO_BORDER);
                    aPDFInfoCellData.addCell(aCell);
                }

                // The total row is added on the last page only, below its trips (none when the
                // trips fill the pages before it). Its nine cells fill a whole row, with the label
                // in the first column and the sum under the distance column.
                if (i == aPageNumber - 1) {
                    aString = nf.format((int) aTotalDistance);
                    PdfPCell aTotalCell;
                    aTotalCell = new PdfPCell(new Phrase(context.getString(R.string.total_distance).toUpperCase(), footerFont));
                    aTotalCell.setBorder(Rectangle.NO_BORDER);
                    aTotalCell.setNoWrap(true);
                    aPDFInfoCellData.addCell(aTotalCell);
                    aTotalCell = new PdfPCell(new Phrase("", footerFont));
                    aTotalCell.setBorder(Rectangle.NO_BORDER);
                    aPDFInfoCellData.addCell(aTotalCell);
                    aTotalCell = new PdfPCell(new Phrase("", footerFont));
                    aTotalCell.setBorder(Rectangle.NO_BORDER);
                    aPDFInfoCellData.addCell(aTotalCell);
                    aTotalCell = new PdfPCell(new Phrase("", footerFont));
                    aTotalCell.setBorder(Rectangle.NO_BORDER);
                    aPDFInfoCellData.addCell(aTotalCell);
                    aTotalCell = new PdfPCell(new Phrase(aString, footerFont));
                    aTotalCell.setBorder(Rectangle.NO_BORDER);
                    aPDFInfoCellData.addCell(aTotalCell);
                    aTotalCell = new PdfPCell(new Phrase("", footerFont));
                    aTotalCell.setBorder(Rectangle.NO_BORDER);
                    aPDFInfoCellData.addCell(aTotalCell);
                    aTotalCell = new PdfPCell(new Phrase("", footerFont));
                    aTotalCell.setBorder(Rectangle.NO_BORDER);
                    aPDFInfoCellData.addCell(aTotalCell);
                    aTotalCell = new PdfPCell(new Phrase("", footerFont));
                    aTotalCell.setBorder(Rectangle.NO_BORDER);
                    aPDFInfoCellData.addCell(aTotalCell);
                    aTotalCell = new PdfPCell(new Phrase("", footerFont));
                    aTotalCell.setBorder(Rectangle.NO_BORDER);
                    aPDFInfoCellData.addCell(aTotalCell);
                }

                // Writes up to 33 rows with the table's top edge at 792 - 10 - 270 = 512 points,
                // below the headings at 532. The last page holds at most 32 trips, so its total
                // row always fits within the 33.
                aPDFInfoCellData.writeSelectedRows(0, aRowsPerPage, aSideMargin, aWidth - aSideMargin - 270, theCB);

                // Moves to the index of the first trip for the next page.
                anIteration += aRowsPerPage;

                // Page footer.
                ct = new ColumnText(theCB);
                // The footer strip runs from 10 to 30 points above the bottom edge, with the page
                // number centred in it.
                ct.setSimpleColumn(10, 10, 792 - 10, 30);

                aString = context.getString(R.string.page) + " " + String.valueOf(i + 1);
                aParagraph = new Paragraph(aString, footerFont);
                ct.setAlignment(Element.ALIGN_CENTER);
                ct.addText(aParagraph);
                ct.go();
                theCB.endText();

            }
            aPDFDocument.close();

        } catch (Exception aException) {
            // Any failure is logged, and no file is returned.
            aException.printStackTrace();
            return null;
        }

        return mFile;
    }

    /**
     * Convert a value in density-independent pixels to screen pixels.
     */
    public int pixelsFromDPs(float dpValue) {
        // Multiplies by the display density and adds 0.5 before truncating. At density 2.0, 10.3
        // dp gives 20.6 + 0.5 = 21.1, so 21 pixels.
        int retVal = 0;
        float scale = context.getResources().getDisplayMetrics().density;
        retVal = (int) (dpValue * scale + 0.5f);

        return retVal;

    }


    /**
     * Return a random integer number within a specified range.
     */
    public int randomNumberInRange(int min, int max) {
        // nextInt leaves out its bound, so the result runs from min to max - 1, and (0, 9) gives 0
        // to 8. max must be greater than min, or nextInt throws IllegalArgumentException. A new
        // Random is made on each call.
        Random rand = new Random();
        return rand.nextInt((max - min)) + min;
    }

    /**
     * Return a bitmap rotated by the specified angle.
     */
    public static Bitmap rotateBitmap(Bitmap source, float angle) {
        Matrix matrix = new Matrix();
        matrix.postRotate(angle);
        // The result is sized to the rotated bounds, so a 90-degree turn swaps width and height,
        // and angles that are not multiples of 90 give a larger bitmap.
        return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
    }

    /**
     * Rounds a float to a specified number of decimal places.
     * @param unrounded The float to round.
     * @param precision The number of decimal places.
     * @return The rounded float
     */
    public float round(float unrounded, int precision)
    {
        if (precision < 0)
            throw new IllegalArgumentException();

        // new BigDecimal(float) uses the float's exact binary value, so a value that prints as
        // ending in 5 can lie just below the halfway point and round down. The rounded result is
        // turned back into a float and may not print exactly as the rounded decimal.
        BigDecimal bd = new BigDecimal(unrounded);
        BigDecimal rounded = bd.setScale(precision, RoundingMode.HALF_UP);
        return rounded.floatValue();
    }

    /**
     * Return the value for the given key as a String, or an empty string if it is missing or of another type.
     */
    public String stringFromJSONObject(JSONObject aJSONObject, String aField) {
        // Starting from null means a missing key, an unlisted type such as Double or Long, a JSON
        // null, or a JSONException all end as the empty string below.
        String retVal = null;
        if (aJSONObject.has(aField)) {
            try {
                Object o = aJSONObject.get(aField);

                if (o instanceof String) {
                    retVal = (String) o;
                } else if (o instanceof Integer) {
                    retVal = String.valueOf(((Integer) o));
                } else if (o instanceof Float) {
                    retVal = (String.valueOf((Float) o));
                } else if (o instanceof Boolean) {
                    retVal = String.valueOf(((Boolean) o));
                }
            } catch (JSONException aJSONException) {
                aJSONException.printStackTrace();
            }
        }
        if (retVal == null)
            retVal = "";

        return retVal;
    }
}
