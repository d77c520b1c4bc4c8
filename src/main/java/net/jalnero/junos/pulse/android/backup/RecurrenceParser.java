/*
 * Translates between compact recurrence strings and RRULE text. toRRule splits the compact form on
 * spaces and reads the frequency code and interval from the first token. It treats the last token
 * as either a count or an end time, and passes the tokens in between to RuleValueParser before a
 * formatter or builder assembles the FREQ= text. toCompact goes the other way: it splits an RRULE
 * on semicolons into RuleToken entries and records which keys occur, then uses those flags to
 * choose the FreqType before RuleFieldParser and the builders produce compact text. In both
 * directions a count wins over an end time, and a rule with neither is built with count 0.
 */
package net.jalnero.junos.pulse.android.backup;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.EnumSet;

/*
 * Compact rules start with:
 * D  - Daily
 * W  - Weekly
 * MP - Monthly by position
 * MD - Monthly by day
 * YM - Yearly by month
 * YD - Yearly by day
 * YW - Yearly by week
 */
public final class RecurrenceParser {
    
    /**
     * The quoted T and Z in the pattern are literal characters, so the trailing Z is printed as
     * text and does not by itself put this formatter in UTC.
     */
    static final DateFormat utcFormat = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'");
    
    /**
     * Converts a compact rule string into RRULE text. It returns null for an unknown frequency
     * code, for input that splits into no tokens, for a daily rule with extra value tokens, or
     * when a helper produces nothing.
     */
    public static String toRRule(String rawString) {
        String result = null;

        // Tabs are turned into spaces so that either can separate tokens. String.split drops
        // trailing empty strings, so an input of only spaces yields zero tokens and the method
        // returns null. Consecutive spaces still produce empty tokens in the middle.
        String[] args = rawString.replace('\t', ' ').split(" ");
        if (args.length > 0) {
            FreqType freqType = null;
            int interval = 1;
            // Single-letter codes D and W take the interval from index 1, and two-letter codes
            // from index 2, so "MD3" passes the text "3" to parseInterval.
            if (args[0].startsWith("D")) { // Daily
                freqType = FreqType.Daily;
                interval = RuleValueParser.parseInterval(args[0].substring(1));
            } else if (args[0].startsWith("W")) { // Weekly
                freqType = FreqType.Weekly;
                interval = RuleValueParser.parseInterval(args[0].substring(1));
            } else if (args[0].startsWith("MP")) { // Monthly by position
                freqType = FreqType.MonthlyByPosition;
                interval = RuleValueParser.parseInterval(args[0].substring(2));
            } else if (args[0].startsWith("MD")) { // Monthly by day
                freqType = FreqType.MonthlyByDay;
                interval = RuleValueParser.parseInterval(args[0].substring(2));
            } else if (args[0].startsWith("YM")) { // Yearly by month
                freqType = FreqType.YearlyByMonth;
                interval = RuleValueParser.parseInterval(args[0].substring(2));
            } else if (args[0].startsWith("YD")) { // Yearly by day
                freqType = FreqType.YearlyByDay;
                interval = RuleValueParser.parseInterval(args[0].substring(2));
            } else if (args[0].startsWith("YW")) { // Yearly by week
                freqType = FreqType.YearlyByWeek;
                interval = RuleValueParser.parseInterval(args[0].substring(2));
            } else {
                // An unrecognized first token ends parsing with null before any value tokens are
                // read.
                return result; // Unknown freqType
            }

            // count -1 together with a null until means no end was given. endInd will mark the
            // last token that still holds rule values.
            int count = -1;
            Date until = null;
            int endInd;
            // Only the final token is examined as an end marker. It is tried first as a count and,
            // only if that fails, as an end time. Whichever succeeds is removed from the value
            // range by stepping endInd back one.
            if (args.length > 1) {
                endInd = args.length - 1;
                Integer intCount = RuleValueParser.parseCount(args[endInd]);
                if (intCount != null) {
                    count = (int) intCount;
                    endInd--;
                } else {
                    Date utcTime = RuleValueParser.parseUntil(args[endInd]);
                    if (utcTime != null) {
                        until = utcTime;
                        endInd--;
                    }
                }
            } else {
                // A lone code token has no values and no end, so count is forced to 0. On the
                // daily path CountFormatter then omits the COUNT part, because it writes only
                // positive counts.
                endInd = 0;
                count = 0;
            }

            // freqType is always set here, since every unmatched code returned above.
            switch (freqType) {
                case Daily: {
                    // Daily rules take no value tokens, so any token left between the code and the
                    // end marker leaves the result null.
                    if (endInd > 0) {
                        // Bad format
                        break;
                    }
                    // A count of 0 still satisfies count >= 0, so a single-token input lands here
                    // rather than in the final fallback.
                    if (count >= 0) {
                        result = DailyFormatter.dailyRule(interval, count);
                    } else if (until != null)
                        result = "FREQ=DAILY" + IntervalFormatter.formatInterval(interval)
                                + UntilFormatter.untilSuffix(until);
                    else
                        result = DailyFormatter.dailyRule(interval, 0);
                    break;
                }
                case Weekly: {
                    // The weekday set is read from the value tokens up to endInd. The same set
                    // feeds both the count builder and the inline BYDAY text of the until branch.
                    EnumSet<Weekday> sd = RuleValueParser.parseWeekdays(args, endInd);

                    if (count >= 0) {
                        result = WeeklyRuleBuilder.weeklyCountRule(interval, sd, count);
                    } else if (until != null)
                        result = "FREQ=WEEKLY" + IntervalFormatter.formatInterval(interval) + ";WKST=SU"
                                + ByDayFormatter.formatWeekdays(sd) + UntilFormatter.untilSuffix(until);
                    else
                        result = WeeklyRuleBuilder.weeklyCountRule(interval, sd, 0);
                    break;
                }
                case MonthlyByDay: {
                    // Month-day numbers come from the value tokens up to endInd and end up in a
                    // BYMONTHDAY part whichever end form applies.
                    short[] md = RuleValueParser.parseShortList(args, endInd);
                    if (count >= 0) {
                        result = MonthlyByDayFormatter.monthlyByDayRule(interval,
                                md, count);
                    } else if (until != null)
                        result = "FREQ=MONTHLY" + IntervalFormatter.formatInterval(interval)
                                + ByMonthDayFormatter.formatMonthDays(md) + UntilFormatter.untilSuffix(until);
                    else
                        result = MonthlyByDayFormatter.monthlyByDayRule(
                                interval, md, 0);
                    break;
                }
                // The remaining four kinds delegate to helpers that follow the same order: count,
                // then until, then count 0. A null from a helper leaves result null.
                case MonthlyByPosition: {
                    String rule = parseMonthlyPositionRule(args, count, interval,
                            endInd, until);
                    if (rule != null) 
                        result = rule;
                    break;
                }                                            
                case YearlyByMonth: {
                    String rule = parseYearlyByMonths(interval, count, until,
                            endInd,args);
                    if (rule != null)
                        result = rule;
                    break;
                }                                            
                case YearlyByDay: {
                    String rule = parseYearlyByDays(interval, count, until,endInd, 
                            args);
                    if (rule != null)
                        result = rule;
                    break;
                }                                            
                case YearlyByWeek: {
                    String rule = parseYearlyByWeeks(interval, count, until,
                            endInd,args);
                    if (rule != null)
                        result = rule;
                    break;
                }

            }
        }
        // Still null when the daily check rejected the input or a helper produced nothing.
        return result;
    }
    
    /**
     * Yearly by week number. In the until form BYWEEKNO comes from wyw.weekNumbers and BYDAY from
     * wyw.weekdays, with WKST=SU written between them.
     */
    private static String parseYearlyByWeeks(int interval, int count,
            Date until, int endInd, String[] args) {
        String result = null;
        YearWeekRuleParams wyw = RuleValueParser.parseYearWeek(args,
                endInd);
        if (count >= 0) {
            result = YearlyByWeekRule.yearlyByWeekCount(interval, wyw, count);
        } else if (until != null)
            result = "FREQ=YEARLY" + IntervalFormatter.formatInterval(interval)
                    + ByWeekNoFormatter.formatWeekNumbers(wyw.weekNumbers) + ";WKST=SU"
                    + ByDayFormatter.formatWeekdays(wyw.weekdays) + UntilFormatter.untilSuffix(until);
        else
            result = YearlyByWeekRule.yearlyByWeekCount(interval, wyw, 0);
        return result;
    }

    /**
     * Yearly by day of year. The value tokens become BYYEARDAY numbers, and the fallback passes
     * count 0 when neither end form was found.
     */
    private static String parseYearlyByDays(int interval, int count,
            Date until, int endInd, String[] args) {
        String result = null;
        short[] mds = RuleValueParser.parseShortList(args, endInd);

        if (count >= 0) {
            result = YearlyByYearDayRule.yearlyByYearDayCount(interval, mds,
                    count);
        } else if (until != null)
            result = "FREQ=YEARLY" + IntervalFormatter.formatInterval(interval)
                    + ByYearDayFormatter.formatYearDays(mds) + UntilFormatter.untilSuffix(until);
        else
            result = YearlyByYearDayRule.yearlyByYearDayCount(interval, mds,
                    0);
        return result;
    }

    private static String parseYearlyByMonths(int interval, int count,
            Date until, int endInd, String[] args) {
        String result = null;
        // Months, month days, weekdays and positions are all taken from the tokens up to endInd in
        // a single parse.
        YearMonthRuleParams yms = RuleValueParser.parseYearMonth(args,
                endInd);

        if (count >= 0) {
            result = YearlyByMonthRule.yearlyByMonthCount(interval, yms, count);
        } else if (until != null) {
            // Parsed weekdays choose the positional shape: BYDAY, BYMONTH and BYSETPOS, with the
            // set positions taken from yms.weekNumbers. Without weekdays the rule uses BYMONTHDAY
            // and BYMONTH instead.
            if (yms.weekdays != null && !yms.weekdays.isEmpty())
                result = "FREQ=YEARLY" + IntervalFormatter.formatInterval(interval) + ";WKST=SU"
                        + ByDayFormatter.formatWeekdays(yms.weekdays) + ByMonthFormatter.formatMonths(yms.months)
                        + BySetPosFormatter.formatSetPositions(yms.weekNumbers) + UntilFormatter.untilSuffix(until);
            else
                result = "FREQ=YEARLY" + IntervalFormatter.formatInterval(interval) + ";WKST=SU"
                        + ByMonthDayFormatter.formatMonthDays(yms.monthDays) + ByMonthFormatter.formatMonths(yms.months)
                        + UntilFormatter.untilSuffix(until);
        } else
            result = YearlyByMonthRule.yearlyByMonthCount(interval, yms, 0);
        return result;
    }

    /**
     * Monthly by position. In the until form the positions stored in ms.monthDays go into
     * BYSETPOS, followed by WKST=SU and the BYDAY weekdays.
     */
    private static String parseMonthlyPositionRule(String[] args, int count, 
            int interval, int endInd, Date until) {
        String result = null;
        RecurrenceSpec ms = RuleValueParser.parseMonthlyPosition(args, endInd);
        if (count >= 0) {
            result = MonthlyRuleBuilder.monthlyCountRule(interval, ms, count);
        } else if (until != null)
            result = "FREQ=MONTHLY" + IntervalFormatter.formatInterval(interval)
                    + BySetPosFormatter.formatSetPositions(ms.monthDays) + ";WKST=SU"
                    + ByDayFormatter.formatWeekdays(ms.weekdays) + UntilFormatter.untilSuffix(until);
        else
            result = MonthlyRuleBuilder.monthlyCountRule(interval, ms, 0);
        return result;
    }
    
    /**
     * Converts RRULE text into a compact string. For example, FREQ=DAILY;INTERVAL=2;COUNT=5 yields
     * Daily, interval 2 and count 5, and dailyCompact builds "D" + "2" + " #5" = "D2 #5". crRRule
     * is consulted only for yearly-by-month rules.
     */
    private static String toCompact(String templateRRule, String crRRule) {
        String result = null;
        String[] ruleSplit = templateRRule.split(";");
        // An input made only of semicolons splits into zero parts and yields null.
        if (ruleSplit == null || ruleSplit.length <= 0) { // Bad formatted FREQ String.
            return result;
        }
        // Every recognized key is recorded before any values are read, because the FREQ value
        // alone cannot tell the monthly and yearly variants apart.
        EnumSet<RuleProperty> flags = EnumSet.noneOf(RuleProperty.class);

        // rruleArr runs parallel to ruleSplit. Parts without = and parts with unrecognized keys
        // stay null and are skipped in the second pass.
        RuleToken[] rruleArr = new RuleToken[ruleSplit.length];
        for (int i=0; i<rruleArr.length; i++) {
            // Only the first = separates key from value, so a value may itself contain =. Keys
            // match case-insensitively, so freq=WEEKLY is accepted.
            int index = ruleSplit[i].indexOf("=");
            if (index >= 0) {
                String part1 = ruleSplit[i].substring(0,index);
                String part2 = ruleSplit[i].substring(index+1);
                rruleArr[i] = null;
                if (part1.equalsIgnoreCase("FREQ")) { // frequency 
                    rruleArr[i] = new RuleToken(RuleProperty.Frequency,part2);
                }
                else if (part1.equalsIgnoreCase("INTERVAL")) { // interval 
                    rruleArr[i] = new RuleToken(RuleProperty.Interval,part2);
                }
                else if (part1.equalsIgnoreCase("COUNT")) { // count 
                    rruleArr[i] = new RuleToken(RuleProperty.Count,part2);
                }
                else if (part1.equalsIgnoreCase("UNTIL")) { // until
                    rruleArr[i] = new RuleToken(RuleProperty.Until,part2);
                }
                else if (part1.equalsIgnoreCase("BYMONTH")) { // by month
                    rruleArr[i] = new RuleToken(RuleProperty.ByMonth,part2);
                }
                else if (part1.equalsIgnoreCase("BYYEARDAY")) { // by year day
                    rruleArr[i] = new RuleToken(RuleProperty.ByYearDay,part2);
                }
                else if (part1.equalsIgnoreCase("BYMONTHDAY")) { // by month day
                    rruleArr[i] = new RuleToken(RuleProperty.ByMonthDay,part2);
                }
                else if (part1.equalsIgnoreCase("BYSETPOS")) { // by setpos
                    rruleArr[i] = new RuleToken(RuleProperty.BySetPosition,part2);
                }
                else if (part1.equalsIgnoreCase("BYDAY")) { // by day - Weekdays
                    rruleArr[i] = new RuleToken(RuleProperty.ByDay,part2);
                }
                else if (part1.equalsIgnoreCase("WKST")) { // Week start
                    rruleArr[i] = new RuleToken(RuleProperty.WeekStart,part2);
                }
                else if (part1.equalsIgnoreCase("BYWEEKNO")) { // by week for yearly
                    rruleArr[i] = new RuleToken(RuleProperty.ByWeekNo,part2);
                }
                
                // A repeated key adds one flag but keeps a separate token for each occurrence.
                if (rruleArr[i] != null) {
                    flags.add(rruleArr[i].ruleKey);
                }
            }
            // Entries without "=" are skipped
        }
        
        // Without a FREQ entry nothing is built and null is returned.
        if (flags.contains(RuleProperty.Frequency)) { // freq is set.
        		/* Parse the input string one more time to get the ruleFreqType so that 
        		 *  interval and count can be found*/
        		FreqType freqType = null;
        		// The defaults match toRRule: interval 1, count -1 and no until mean nothing was
        		// given.
        		int interval = 1;
        		int count = -1;
        		Date until = null;
        		// Tokens are applied in order, so a repeated key keeps its last value. BYDAY,
        		// BYMONTH and the other value keys are ignored here and read later from rruleArr
        		// by RuleFieldParser.
        		for (int i=0; i<rruleArr.length; i++) {
        			if (rruleArr[i] == null) {
        				continue; // unsupported or malformed entry
        			}
        			switch(rruleArr[i].ruleKey) {
        			case Frequency: {
        					String freqStr = rruleArr[i].ruleValue;
        					// The FREQ value is compared case-sensitively, so only upper-case
        					// names match. Any other value returns null immediately.
        					if (freqStr.compareTo("DAILY") == 0) {
        						freqType = FreqType.Daily;
        					} else if (freqStr.compareTo("WEEKLY") == 0) {
        						freqType = FreqType.Weekly;
        					} else if (freqStr.compareTo("MONTHLY") == 0) {
        						// BYMONTHDAY takes precedence, so a monthly rule with both
        						// BYMONTHDAY and BYDAY is treated as by day. A monthly rule with
        						// none of BYMONTHDAY, BYDAY or BYSETPOS is rejected.
        						if (flags.contains(RuleProperty.ByMonthDay)) {
        							freqType = FreqType.MonthlyByDay;
        						} else if (flags.contains(RuleProperty.ByDay) || 
        								flags.contains(RuleProperty.BySetPosition)) {
        							freqType = FreqType.MonthlyByPosition;
        						} else {
        					        return result;
        					    } // Not sure about how else to specify the Monthly frequencies
        					} else if (freqStr.compareTo("YEARLY") == 0) {
        						// Yearly precedence is BYMONTH, then BYYEARDAY, then BYWEEKNO. A
        						// yearly rule with none of them still falls back to by month.
        						if (flags.contains(RuleProperty.ByMonth)) {
        							freqType = FreqType.YearlyByMonth;
        						} else if (flags.contains(RuleProperty.ByYearDay)) {
        							freqType = FreqType.YearlyByDay;
        						} else if (flags.contains(RuleProperty.ByWeekNo)) {
        							freqType = FreqType.YearlyByWeek;
        						} else {
        							freqType = FreqType.YearlyByMonth; // Just use the default frequency.
        						}
        					} else {
        					    return result;
        					}
        				}
        				break;
        			case Interval: {
        					interval = RuleFieldParser.parseInterval(rruleArr[i].ruleValue);
        				}
        				break;
        			case Count: {
        					// An unparsable COUNT resets count to -1 even if an earlier COUNT
        					// entry succeeded, so the until or count-0 path is used instead.
        					Integer intCount = RuleFieldParser.parseCount(rruleArr[i].ruleValue);
                            if (intCount != null) {
        						count = (int) intCount;
        					} else {
        						count = -1;
        					}
        				}
        				break;
        			case Until: {
        					// An unparsable UNTIL likewise clears any end time found earlier.
        					Date utcTime = RuleFieldParser.parseUntil(rruleArr[i].ruleValue);
        					if (utcTime != null) {
        						until = utcTime;
        					} else {
        						until = null;
        					}
        				}
        			}
        		}
        		// freqType is non-null here, because a FREQ token either sets it or returns. Each
        		// case prefers count over until and otherwise builds with count 0; for daily rules
        		// dailyCompact then writes " #0".
        		switch(freqType) {
        			case Daily: {
        					if (count >= 0) { // Count is set
        						result = DailyFormatter.dailyCompact(interval, count);
        					} else if (until != null) { // until is set
        						// The until form mirrors dailyCompactUntil: the code, the interval
        						// and the date suffix, with no count part.
        						result = "D" + String.valueOf(interval) + UntilFormatter.dateSuffix(until);
        					} else { // Nothing is set. Resort to default and set the count as 0.
        						result = DailyFormatter.dailyCompact(interval, 0);
        					}
        				}
        				break;
        			case Weekly: {
        					// weekdaysOf reads the weekday set from the collected tokens. It is
        					// written space-separated after the W code and interval.
        					EnumSet<Weekday> sd = RuleFieldParser.weekdaysOf(rruleArr);
        					if (count >= 0) { // Count is set
        						result = WeeklyRuleBuilder.weeklyPositionCount(interval, sd, count);
        					} else if (until != null) { // until is set
        						result = "W" + String.valueOf(interval) + ByDayFormatter.formatWeekdaysSpaced(sd)
        								+ UntilFormatter.dateSuffix(until);
        					} else { // Nothing is set. Resort to default and set the count as 0.
        						result = WeeklyRuleBuilder.weeklyPositionCount(interval, sd, 0);
        					}
        				}
        				break;
        			case MonthlyByPosition: {
        					// In the until form the set positions in mp.monthDays come before the
        					// weekdays, the same order toRRule uses when it writes BYSETPOS before
        					// BYDAY.
        					RecurrenceSpec mp = RuleFieldParser.monthPositionOf(rruleArr);
        					if (count >= 0) { 
        						result = MonthlyRuleBuilder.monthlyPositionCount(interval, mp, count);
        					} else if (until != null) {
        						result = "MP" + String.valueOf(interval)
        								+ BySetPosFormatter.formatSetPositionsSpaced(mp.monthDays)
        								+ ByDayFormatter.formatWeekdaysSpaced(mp.weekdays) + UntilFormatter.dateSuffix(until);
        					} else {
        						result = MonthlyRuleBuilder.monthlyPositionCount(interval, mp, 0);
        					}
        				}
        				break;
        			case MonthlyByDay: {
        					// The until layout matches monthlyByDayCompactUntil: code, interval,
        					// spaced month days, then the date suffix.
        					short[] md = RuleFieldParser.monthDaysOf(rruleArr);
        					if (count >= 0) { 
        						result = MonthlyByDayFormatter.monthlyByDayCompact(interval, md, count);
        					} else if (until != null) {
                                result = "MD" + String.valueOf(interval) + ByMonthDayFormatter.formatMonthDaysSpaced(md)
                                        + UntilFormatter.dateSuffix(until);
                            } else {
                                result = MonthlyByDayFormatter.monthlyByDayCompact(interval, md, 0);
                            }
        			    }
        			    break;
                    case YearlyByMonth: {
                        // yearMonthOf receives the whole crRRule along with the tokens. The until
                        // form writes months, set positions from ym.weekNumbers, weekdays and
                        // month days in that order. Missing parts add nothing, because each spaced
                        // formatter returns an empty string when it has nothing to write.
                        YearMonthRuleParams ym = RuleFieldParser.yearMonthOf(rruleArr, crRRule);
                        if (count >= 0) {
                            result = YearlyByMonthRule.yearMonthCodeCount(interval, ym, count);
                        } else if (until != null) {
                            result = "YM" + String.valueOf(interval) + ByMonthFormatter.formatMonthsSpaced(ym.months)
                                    + BySetPosFormatter.formatSetPositionsSpaced(ym.weekNumbers)
                                    + ByDayFormatter.formatWeekdaysSpaced(ym.weekdays)
                                    + ByMonthDayFormatter.formatMonthDaysSpaced(ym.monthDays)
                                    + UntilFormatter.dateSuffix(until);
                        } else {
                            result = YearlyByMonthRule.yearMonthCodeCount(interval, ym, 0);
                        }
                    }
                    break;
                    case YearlyByDay: {
                        // Year days go through formatYearDaysSpaced, which uses a different
                        // ValueCodec conversion from the semicolon form.
                        short[] md = RuleFieldParser.yearDaysOf(rruleArr);
                        if (count >= 0) { 
                            result = YearlyByYearDayRule.yearDayCodeCount(interval,
                                    md, count);
                        } else if (until != null) {
                            result = "YD" + String.valueOf(interval) + ByYearDayFormatter.formatYearDaysSpaced(md)
                                    + UntilFormatter.dateSuffix(until);
                        } else {
                            result = YearlyByYearDayRule.yearDayCodeCount(interval, md, 0);
                        }
                    }
                    break;
                    case YearlyByWeek: {
                        // In the until form week numbers precede weekdays, matching the
                        // BYWEEKNO-before-BYDAY order used in toRRule.
                        YearWeekRuleParams wyr = RuleFieldParser.yearWeekOf(rruleArr);
                        if (count >= 0) { 
                            result = YearlyByWeekRule.yearWeekCodeCount(interval,
                                    wyr, count);
                        } else if (until != null) {
                            result = "YW" + String.valueOf(interval)
                                    + ByWeekNoFormatter.formatWeekNumbersSpaced(wyr.weekNumbers)
                                    + ByDayFormatter.formatWeekdaysSpaced(wyr.weekdays)
                                    + UntilFormatter.dateSuffix(until);
                        } else {
                            result = YearlyByWeekRule.yearWeekCodeCount(interval, wyr, 0);
                        }
                    }
                    break;
                }
        		
        	
        }

        // Null when FREQ is absent or names an unsupported or under-specified frequency.
        return result;
    }
}
