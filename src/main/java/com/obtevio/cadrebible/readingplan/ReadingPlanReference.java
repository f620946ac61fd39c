package com.obtevio.cadrebible.readingplan;

import android.util.Log;

import com.obtevio.cadrebible.book.BookFactory;
import com.obtevio.cadrebible.book.Passage;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * <p>
 * Represents a reference into the reading plan module. This differs from its
 * superclass by decomposing the reference a little differently. The "division"
 * field represents the day of the plan.
 * </p>
 */
public class ReadingPlanReference extends Passage {

    /**
     * Basic constructor.
     */
    public ReadingPlanReference(String type, String moduleName) {
        // The type argument is not used; the superclass always receives "Reading Plan" as the
        // type.
        super("Reading Plan", moduleName);
    }

    /**
     * Default constructor, for subclasses.
     */
    protected ReadingPlanReference() {
        super();
    }

    /**
     *
     * @see com.obtevio.cadrebible.book.Passage#toMap()
     */
    @Override
    public Map<String, Object> toMap() {
        // The map keeps Book as well as Reading, and both carry the same value because the current
        // reading is stored in the book field.
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("BookName", getBookId());
        map.put("BookType", getType());
        map.put("Division", getDivision());
        map.put("Book", getBook());
        map.put("Chapter", getChapter());
        map.put("Verse", getVerse());
        map.put("Reading", getCurrentReading());
        return map;
    }

    /**
     *
     * @see com.obtevio.cadrebible.book.Passage#parseReference(java.lang.String)
     */
    @Override
    public void parseReference(String citation) {
        BookFactory factory = BookFactory.getInstance();
        // The plan module is looked up by this reference's book id and is needed to know how long
        // the plan name prefix is.
        ReadingPlanModule module = (ReadingPlanModule) factory.getBookOfType(getBookId(), "Reading Plan");
        String name = module.getBookInfo().getShortTitle();
        // Citations with the "rp_" prefix carry three more characters before the plan name, so
        // those are skipped too.
        if (citation.startsWith("rp_")) {
            citation = citation.substring(name.length() + 3);
        } else {
            citation = citation.substring(name.length());
        }
        // Only the first two comma-separated fields are read: the day and then the reading.
        String[] fields = citation.split("[,]");
        int day = 1;
        int reading = 1;
        try {
            // The first four characters of the day field and the first nine of the reading field
            // are skipped as labels. A field that does not parse as a number leaves both values at
            // 1.
            day = Integer.parseInt(fields[0].substring(4).trim());
            String rd = fields[1].substring(9).trim();
            reading = Integer.parseInt(rd);
        }catch (NumberFormatException | IndexOutOfBoundsException ex) {
            // do nothing
        }
        setDivision(day);
        // The reading number goes into the book field; the chapter is reset to 1.
        setBook(reading);
        setChapter(1);
    }

    /**
     * Sets the date for the service. The day will be the day offset on or after
     * the start of the plan.
     *
     * @param date
     *            a date
     */
    public void setDate(Date date) {
        setDateFromStart(date, null);
    }

    /**
     * Sets the date for the service. The day will be the day offset on or after
     * the start date. If no date is given, then the plan date is used.
     *
     * @param date
     *            a date
     * @param startDate
     *            the start date of the plan
     */
    public void setDateFromStart(Date date, Date startDate) {
        // The date being converted; days are counted from the start date.
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        // With no start date given, the plan's stored start date is used. If the stored value
        // cannot be parsed, today is used instead. If it is empty, no day is set, and only the
        // reading is reset.
        if (startDate == null) {
            BookFactory factory = BookFactory.getInstance();
            ReadingPlanModule module = (ReadingPlanModule) factory.getBookOfType(getBookId(), "Reading Plan");
            String planDefinition = module.normalizeName("ReadingPlanStartDate");
            if (planDefinition != null && !"".equals(planDefinition)) {
                SimpleDateFormat fmt = new SimpleDateFormat("yyyy/MM/dd", Locale.ENGLISH);
                try {
                    startDate = fmt.parse(planDefinition);
                }catch (Exception ex) {
                    startDate = new Date();
                }
            }
        }
        if (startDate != null) {
            // A year below 2000 is treated as an offset from the start year. For example, year 1
            // with a 2020 start becomes 2021.
            if (cal.get(Calendar.YEAR) < 2000) {
                Calendar st = Calendar.getInstance();
                st.setTime(startDate);
                cal.set(Calendar.YEAR, st.get(Calendar.YEAR) + cal.get(Calendar.YEAR));
            }
            long diff = cal.getTime().getTime() - startDate.getTime();
            // Whole days are counted with integer division and then made 1-based. The start date
            // itself is day 1, and 36 hours later is day 2.
            int day = (int) (diff / (1000 * 60 * 60 * 24)) + 1;
            setDivision(day);
            setBook(1);
            setChapter(1);
        }
        // Every date change starts again at the first reading of that day.
        setCurrentReading(1);
    }

    /**
     * Delegates to {@link #advance()}; the level is ignored.
     *
     * @see com.obtevio.cadrebible.book.Passage#advance(int)
     */
    @Override
    public boolean advance(int level) {
        return advance();
    }

    /**
     *
     * @see com.obtevio.cadrebible.book.Passage#fromMap(java.util.Map, boolean)
     */
    @Override
    public boolean fromMap(Map<String, Object> map, boolean checkBounds) {
        // The result stays false when checkBounds is off, even though the fields are still
        // applied.
        boolean valid = false;
        int division = 0;
        int book = 0;
        int chapter = 0;
        int verse = 0;
        try {
            // A missing or non-Integer entry throws here. That is logged, nothing further is set,
            // and false is returned.
            division = (Integer) map.get("Division");
            book = (Integer) map.get("Book");
            chapter = (Integer) map.get("Chapter");
            verse = (Integer) map.get("Verse");
            if (checkBounds) {
                BookFactory bookFactory = BookFactory.getInstance();
                ReadingPlanModule module = (ReadingPlanModule) bookFactory.getBookOfType(getBookId(), "Reading Plan");
                valid = true;
                // Each field is checked against the plan's count for its enclosing level: days,
                // then readings within the day, and so on.
                if (division < 1 || division > module.getDivisionCount()
                    || book < 1 || book > module.getBookCount(division)
                    || chapter < 1 || chapter > module.getChapterCount(division, book)
                    || verse < 1 || verse > module.verseCount(division, book, chapter)) {
                    valid = false;
                }
            }
            if (!checkBounds || valid) {
                setDivision(division);
                setBook(book);
                setChapter(chapter);
                setVerse(verse);
            }
        }catch (Exception ex) {
            Log.e("ReadingPlanReference", "Unable to parse reference map", ex);
        }
        return valid;
    }

    /**
     * Continues to the next reading or date.
     *
     * @return true if successful.
     */
    @Override
    public boolean advance() {
        // This advances to the next reading of the day. After the last reading
        // it moves forward by one period of days. It returns false when that would pass the plan's
        // end.
        BookFactory bookFactory = BookFactory.getInstance();
        ReadingPlanModule plan = (ReadingPlanModule) bookFactory.getBookOfType(getBookId(), "Reading Plan");
        String[] readings = plan.getReadings();
        String stride = plan.normalizeName("ReadingPlanPeriod");
        int p = Integer.parseInt(stride);
        String prop = plan.normalizeName("ReadingPlanDuration");
        int len = Integer.parseInt(prop);
        prop = plan.normalizeName("ReadingPlanDurationUnit");
        int unit = Integer.parseInt(prop);
        switch (unit) {
        case 0:
            // Units 0, 1 and 2 turn the duration into days by years, months and weeks. Months
            // count as 30.5 days, and the fraction is dropped by the int compound assignment. For
            // example, 3 months gives 91 days. Any other unit leaves the length in days.
            len *= 365;
            break;
        case 1:
            len *= ((30 + 31) / 2.0);
            break;
        case 2:
            len *= 7;
            break;
        default:
            // do nothing
        }
        String planDefinition = plan.normalizeName("ReadingPlanStartDate");
        SimpleDateFormat fmt = new SimpleDateFormat("yyyy/MM/dd", Locale.ENGLISH);
        Date startDate = null;
        try {
            startDate = fmt.parse(planDefinition);
        }catch (Exception ex) {
            startDate = new Date();
        }
        Date endDate = new Date();
        // The long literals keep the millisecond product from overflowing int on long plans.
        endDate.setTime(startDate.getTime() + len * 1000l * 60l * 60l * 24l);

        boolean done = true;
        // A plan with one reading per day always moves by date.
        if (readings.length > 1 && getCurrentReading() < readings.length) {
            setCurrentReading(getCurrentReading() + 1);
            done = false;
        }
        if (done) {
            Date dt = getReadingDate();
            Calendar cal = Calendar.getInstance();
            cal.setTime(dt);
            cal.add(Calendar.DAY_OF_MONTH, p);
            if (cal.getTime().after(endDate)) {
                return false;
            }
            setDate(cal.getTime());
        }
        return true;
    }

    /**
     * Backs up to the previous reading or date.
     *
     * @return true if successful.
     */
    @Override
    public boolean retreat() {
        // This steps back to the previous reading of the day. Before the first
        // reading it moves back by one period of days. It returns false if that would fall before
        // the plan start.
        BookFactory bookFactory = BookFactory.getInstance();
        ReadingPlanModule plan = (ReadingPlanModule) bookFactory.getBookOfType(getBookId(), "Reading Plan");
        String[] readings = plan.getReadings();
        String stride = plan.normalizeName("ReadingPlanPeriod");
        int p = Integer.parseInt(stride);
        String planDefinition = plan.normalizeName("ReadingPlanStartDate");
        SimpleDateFormat fmt = new SimpleDateFormat("yyyy/MM/dd", Locale.ENGLISH);
        Date startDate = null;
        try {
            startDate = fmt.parse(planDefinition);
        }catch (Exception ex) {
            startDate = new Date();
        }

        boolean empty = true;
        if (readings.length > 1 && getCurrentReading() > 1) {
            setCurrentReading(getCurrentReading() - 1);
            empty = false;
        }
        if (empty) {
            Date dt = getReadingDate();
            Calendar cal = Calendar.getInstance();
            cal.setTime(dt);
            cal.add(Calendar.DAY_OF_MONTH, p * -1);
            if (cal.getTime().before(startDate)) {
                return false;
            }
            setDate(cal.getTime());
        }
        return true;
    }

    /**
     * Creates a copy positioned at today's date and the first reading.
     *
     * @return the copy
     */
    @Override
    public Passage copyToStart() {
        // The copy is made first so that the book id and type carry over, and then it is moved to
        // today.
        ReadingPlanReference p = (ReadingPlanReference) newInstance();
        p.setDate(new Date());
        p.setCurrentReading(1);
        return p;
    }

    /**
     * Creates a copy of this reference.
     *
     * @return a new reference with the same fields
     */
    @Override
    protected Passage newInstance() {
        ReadingPlanReference p = new ReadingPlanReference();
        p.setBookId(getBookId());
        p.setType(getType());
        p.setDivision(getDivision());
        p.setBook(getBook());
        p.setChapter(getChapter());
        p.setVerse(getVerse());
        p.setCurrentReading(getCurrentReading());
        return p;
    }

    /**
     * The current reading is kept in the book field and shares its storage.
     */
    public void setCurrentReading(int k) {
        setBook(k);
    }

    public int getCurrentReading() {
        return getBook();
    }

    /**
     * Gets the actual date for the reference. This is determined based on the
     * plan's parameters and the division field.
     *
     * @return a date for the reference
     */
    public Date getReadingDate() {
        Date dt = new Date();
        Date startDate = null;
        BookFactory bookFactory = BookFactory.getInstance();
        ReadingPlanModule plan = (ReadingPlanModule) bookFactory.getBookOfType(getBookId(), "Reading Plan");
        String planDefinition = plan.normalizeName("ReadingPlanStartDate");
        if (planDefinition != null && !"".equals(planDefinition)) {
            SimpleDateFormat fmt = new SimpleDateFormat("yyyy/MM/dd", Locale.ENGLISH);
            try {
                startDate = fmt.parse(planDefinition);
            }catch (Exception ex) {
                startDate = new Date();
            }
        }

        if (startDate != null) {
            int day = getDivision();
            dt = new Date();
            // The result is the last millisecond of the day-th day from the start. For example,
            // day 1 gives start plus 24 hours minus 1 ms, which is still on day 1 when
            // setDateFromStart converts it back.
            dt.setTime(startDate.getTime() + day * 1000l * 60l * 60l * 24l - 1);
        }
        return dt;
    }

    /**
     * Provides a pretty printout of the reference.
     *
     * @return a pretty printed form of the reference
     *
     * @see com.obtevio.cadrebible.book.Passage#toString()
     */
    @Override
    public String toString() {
        BookFactory factory = BookFactory.getInstance();
        ReadingPlanModule module = (ReadingPlanModule) factory.getBookOfType(getBookId(), "Reading Plan");
        return new StringBuilder().append(module.getBookInfo().getShortTitle()).append(" ")
            .append(module.formatReference(this)).toString();
    }

}
