package fr.taltafen.francais.formation.domain.souscription;

import android.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

/**
 * An exam session with its ref, date and name, plus the gamme and test list used to detect TEF
 * sessions.
 */
public class Session {

    public static final int NO_FLASH = 0 ;
    public static final int IS_FLASH = 1 ;

    /**
     * Shared by every Session. The pattern sets no zone, so parsing and formatting use the device
     * default time zone.
     */
    public static SimpleDateFormat iso8601Format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.FRANCE);
    public static SimpleDateFormat displayFormat = new SimpleDateFormat("dd/MM/yyy", Locale.FRANCE);

    // id local de la session
    private int id;
    // Identifiant de la session
    private String ref;
    private Date date;
    private String name;
    private String gamme;
    private String centerName;

    public static final int STATUS_PLANNED = 0 ;
    public static final int STATUS_CLOSED = 1 ;

    /**
     * Delegates with id 0 and isFlash NO_FLASH.
     */
    public Session(String ref, String date, String name) {
        this(0, ref, date, name, NO_FLASH);
    }

    public Session(String ref, Date date, String name) {
        this(0, ref, date, name, NO_FLASH);
    }


    public Session(int id, String ref, String date, String name, int isFlash) {
        this.id = id;
        this.ref = ref;
        this.name = name;
        // If the string cannot be parsed, the error is logged and date stays null, so getDate()
        // then returns null.
        try {
            this.date= iso8601Format.parse(date);
        } catch (ParseException e) {
            Log.e(TAG , " Unable to parse date ="+date );
            Log.e(TAG , e.getLocalizedMessage());
        }
    }

    public Session(int id, String ref, Date date, String name, int isFlash) {
        this.id = id;
        this.ref = ref;
        this.name = name;
        this.date= date;
    }

	public Session(int id, String ref, String date, String name, int isFlash, int status) {
        this(id, ref, date, name, isFlash);
	}

	/**
     * Constructeur par defaut de la classe
     */
    public Session() {
    }

    /**
     * @return the id
     */
    public int getId() {
        return id;
    }
    /**
     * @param id the id to set
     */
    public void setId(int id) {
        this.id = id;
    }

    /**
     * @return the ref
     */
    public String getRef() {
        return ref;
    }
    /**
     * @param ref the ref to set
     */
    public void setRef(String ref) {
        this.ref = ref;
    }
    /**
     * @return the date
     */
    public Date getDate() {
        return date;
    }

    /**
     * Formats with a new instance on each call and keeps only day, month and year. date must be
     * set.
     */
    public String getDateOnly(){
        SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy", Locale.FRANCE);
        return format.format(date);
    }

    /**
     * Retourne la date de la session au format ISO8601
     *
     * @return la date de la session au format ISO8601 (yyyy-MM-dd HH:mm:ss)
     */
    public String getUTCDate() {
        String utcDateStr = null;
        try {
            utcDateStr = iso8601Format.format(date);
        } catch (IllegalArgumentException | NullPointerException e) {
            // NullPointerException: a session whose date string could not be parsed has no date.
            Log.e(TAG, "Unable to format date for session "+ref+" : "+e.getLocalizedMessage());
            // Sinon on met la date du jour...
            utcDateStr =  iso8601Format.format(new Date());
        }
        return utcDateStr;
    }

    /**
     * @param date the date to set
     */
    public void setDate(Date date) {
        this.date = date;
    }
    /**
     * @return the name
     */
    public String getName() {
        return name;
    }
    /**
     * @param name the name to set
     */
    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        // Goes through getDateOnly(), so date must be set before toString() is called.
        return "Session id="+id+" - ref "+ref+" du "+this.getDateOnly();
    }


    /**
     * Counts whole days from midnight today to the session date. The count is positive for a
     * future session. Example: a session at 10:00 three days ahead gives a difference of 82 h,
     * which is 3 days.
     */
    public int nbDaysUntilToday() {
        // Ici on compare la date de la session a la date du jour sans l'heure
        Calendar today = GregorianCalendar.getInstance();
        // Measuring from the start of today means a session later today gives 0 days, not a
        // fraction.
        today.set(Calendar.HOUR_OF_DAY, 0);
        today.set(Calendar.MINUTE, 0);
        today.set(Calendar.SECOND, 0);
        Date dateWithoutTime= today.getTime();

        long diff = date.getTime() - dateWithoutTime.getTime();
        Log.d(TAG, "date.getTime() - today.getTime()="+diff+" ms");
        Log.d(TAG, "date.getTime() - today.getTime()="+(diff / 1000)+" s");
        Log.d(TAG, "date.getTime() - today.getTime()="+(diff / (60 * 1000))+" min");
        // Integer division truncates toward zero. A difference of -30 h gives nbDays = -1, and 23
        // h gives 0.
        long hours = diff / (60 * 60 * 1000);
        Log.d(TAG, "date.getTime() - today.getTime()="+hours + " h");

        long nbDays= diff / (24 * 60 * 60 * 1000);
        Log.d(TAG, "date.getTime() - today.getTime()="+nbDays+ " days");
        float nbHours = hours ;
        float nbDaysF = (float) (date.getTime()- dateWithoutTime.getTime()) / (24 * 60 * 60 * 1000);
        Log.d(TAG, "nbDays(Float) = "+nbDaysF+ " days");
        Log.d(TAG, "nbHours(Float) = "+nbHours+ " hours");

        // TODO: Gerer mieux les x heures qui se situent entre maintenant et 00:00 du jour courant ?
        if (Math.abs(nbHours) < 24) {
            // moins de 24h => on compare les jours
            Calendar sessionDay = GregorianCalendar.getInstance();
            sessionDay.setTime(date);
            // Two instants are on the same day only when year and day-of-year both match, in the
            // device time zone.
            boolean sameDay = (today.get(GregorianCalendar.YEAR) == sessionDay.get(GregorianCalendar.YEAR)) &&
                    (today.get(GregorianCalendar.DAY_OF_YEAR) == sessionDay.get(GregorianCalendar.DAY_OF_YEAR));
            if (!sameDay) {
                Log.d(TAG, "Day changed ");
                if (nbDaysF>0) {
                    // Cas où la date de l'examen est dans le futur
                    return 1 ;
                } else {
                    return -1 ;
                }
            }
        }
        return (int) nbDays ;
    }

    /**
     * Digits and colons are not pattern letters, so the time part is always the literal text
     * 00:00:00. Returns null only when formatting throws IllegalArgumentException.
     */
    public static String getDate( Date date) {
        String utcDateStr = null;
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd 00:00:00", Locale.FRANCE);

        try {
            utcDateStr = sdf.format(date);
        } catch (IllegalArgumentException e) {
            Log.e(TAG, "Unable to format date  " + date + " : "+e.getLocalizedMessage());

        }
        return utcDateStr;
    }


    private static final String TEF = "tef" ;

    /**
     * The match ignores case and accepts "tef" anywhere in the string. A null gamme or test list
     * counts as no match.
     */
    public boolean isTefSession() {
        // On detecte si la session vient du tef.
        // Si la gamme ou la liste des tests contiennent tef => true
        if ((gamme!=null)&& gamme.toLowerCase().contains(TEF))
            return true ;
        if ((testlist != null) && testlist.toLowerCase().contains(TEF)) {
            return true;
        }
        return false ;
    }

    private static final String TAG = "Session" ;
    private String testlist;

    public void setGamme(String gamme) {
        this.gamme = gamme ;

    }

    private ArrayList<String> tests;

    public void setTests(ArrayList<String> tests) {
        this.tests = tests;
    }

    /**
     * @return the gamme
     */
    public String getGamme() {
        return gamme;
    }

    public String getTestlist() {
        return testlist;
    }

    public void setTestlist(String testlist) {
        this.testlist = testlist;
    }

    public void setCenterName(String center) {
        this.centerName= center;
    }

    /**
     * Returns an empty string when date is null or formatting fails, never null.
     */
    public String getFormatedDate()  {
        String utcDateStr = "";
        if (date == null) {
            return utcDateStr;
        }
        try {
            utcDateStr = displayFormat.format(date);
        } catch (IllegalArgumentException e) {
            Log.e(TAG, "Unable to format date for session "+ref+" : "+e.getLocalizedMessage());


        }
        return utcDateStr;

    }

    public String getCenterName() {
        return centerName;
    }

    private String centerRef;

    public void setCenterRef(String centerRef) {
        this.centerRef = centerRef;
    }

    public String getCenterRef() {
        return centerRef;
    }
}
