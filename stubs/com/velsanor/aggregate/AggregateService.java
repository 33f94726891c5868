/*
 * Stand-in for the Velsanor aggregation library, which no registry serves: thread-safe in-memory sums
 * per report, period bucket and ID column values. Nothing is persisted.
 */
package com.velsanor.aggregate;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.dasein.persist.PersistenceException;

/**
 * Base class of an aggregation service: a subclass declares its reports with <code>@ReportSet</code> and
 * feeds them with {@link #aggregate(String, Map)}.
 */
public abstract class AggregateService {
    // (set, report, bucket) -> ID column values -> column -> sum
    static private final Map<List<Object>,Map<List<Object>,Map<String,Number>>> totals = new HashMap<List<Object>,Map<List<Object>,Map<String,Number>>>();

    public AggregateService() { }

    /**
     * Adds the values of one event to the current period of a report. ID columns select the row; every
     * other column present is added to the row's sum.
     * @param report the name of a <code>@Report</code> of this class' <code>@ReportSet</code>
     * @param values column name to value; the summed columns must hold numbers
     * @throws PersistenceException the report or a column is unknown, or a summed value is not a number
     */
    protected void aggregate(String report, Map<String,Object> values) throws PersistenceException {
        ReportSet set = getReportSet();
        Report rpt = getReport(set, report);
        List<Object> ids = new ArrayList<Object>();
        Map<String,Number> sums = new HashMap<String,Number>();
        int known = 0;

        for( Column column : rpt.columns() ) {
            Object value = values.get(column.name());

            if( values.containsKey(column.name()) ) {
                known++;
            }
            if( column.type() == Column.Type.ID ) {
                ids.add(value);
            }
            else if( value instanceof Number ) {
                sums.put(column.name(), (Number)value);
            }
            else if( value != null ) {
                throw new PersistenceException("Column " + column.name() + " of report " + report + " is not a number: " + value);
            }
        }
        if( known < values.size() ) {
            throw new PersistenceException("Unknown columns for report " + report + " in " + values.keySet());
        }
        List<Object> key = Arrays.<Object>asList(set.name(), report, getBucket(set.period(), System.currentTimeMillis()));

        synchronized( totals ) {
            Map<String,Number> row = totals.computeIfAbsent(key, k -> new HashMap<List<Object>,Map<String,Number>>()).computeIfAbsent(ids, k -> new HashMap<String,Number>());

            for( Map.Entry<String,Number> entry : sums.entrySet() ) {
                row.put(entry.getKey(), add(row.getOrDefault(entry.getKey(), 0L), entry.getValue()));
            }
        }
    }

    /**
     * For reading the sums: the rows of a report in the period that holds <code>when</code>.
     * @param report the name of a <code>@Report</code> of this class' <code>@ReportSet</code>
     * @param when a time in milliseconds within the wanted period
     * @return a copy of the rows, keyed by their ID column values in column order; whole numbers are summed
     * as <code>Long</code>, others as <code>Double</code>
     * @throws PersistenceException the report is unknown
     */
    public Map<List<Object>,Map<String,Number>> getTotals(String report, long when) throws PersistenceException {
        ReportSet set = getReportSet();
        Map<List<Object>,Map<String,Number>> copy = new HashMap<List<Object>,Map<String,Number>>();

        getReport(set, report);
        synchronized( totals ) {
            Map<List<Object>,Map<String,Number>> rows = totals.get(Arrays.<Object>asList(set.name(), report, getBucket(set.period(), when)));

            if( rows != null ) {
                for( Map.Entry<List<Object>,Map<String,Number>> entry : rows.entrySet() ) {
                    copy.put(entry.getKey(), new HashMap<String,Number>(entry.getValue()));
                }
            }
        }
        return copy;
    }

    static private Number add(Number a, Number b) {
        if( isWhole(a) && isWhole(b) ) {
            return a.longValue() + b.longValue();
        }
        return a.doubleValue() + b.doubleValue();
    }

    static private boolean isWhole(Number n) {
        return (n instanceof Long || n instanceof Integer || n instanceof Short || n instanceof Byte);
    }

    // The start of the period holding when, in milliseconds (local time).
    static private long getBucket(ReportSet.Period period, long when) {
        Calendar cal = Calendar.getInstance();

        cal.setTimeInMillis(when);
        switch( period ) {
            // each case falls through to the finer ones
            case MONTH: cal.set(Calendar.DAY_OF_MONTH, 1);
            case DAY: cal.set(Calendar.HOUR_OF_DAY, 0);
            case HOUR:
                cal.set(Calendar.MINUTE, 0);
                cal.set(Calendar.SECOND, 0);
                cal.set(Calendar.MILLISECOND, 0);
        }
        return cal.getTimeInMillis();
    }

    private ReportSet getReportSet() throws PersistenceException {
        for( Class<?> c = getClass(); c != null; c = c.getSuperclass() ) {
            ReportSet set = c.getAnnotation(ReportSet.class);

            if( set != null ) {
                return set;
            }
        }
        throw new PersistenceException(getClass().getName() + " has no @ReportSet annotation");
    }

    static private Report getReport(ReportSet set, String name) throws PersistenceException {
        for( Report report : set.reports() ) {
            if( report.name().equals(name) ) {
                return report;
            }
        }
        throw new PersistenceException("No report " + name + " in report set " + set.name());
    }
}
