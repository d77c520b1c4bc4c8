/*
 * Parses a URL-filtering policy XML from the reader with a pull parser. Boolean flags track which
 * element is open, and the parser collects URLs into four lists along with category ids and four
 * integer settings. After a clean parse it rewrites the encrypted urlPolicy preferences, storing
 * each list as a size key plus indexed keys. It then records through PreferenceStore whether any
 * list is non-empty and starts URLFilterService with the new state and a refresh request. When the
 * reporting interval differs from the stored one, it first starts RemoteService to reset its
 * timer. It returns false on a parse failure, with no preferences written and no service started.
 */
package net.jalnero.junos.pulse.android.urlfilter;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import net.jalnero.junos.pulse.android.service.RemoteService;
import net.jalnero.junos.pulse.android.util.EncryptedPreferences;
import net.jalnero.junos.pulse.android.util.FileLogger;
import net.jalnero.junos.pulse.android.util.PreferenceStore;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

final public class UrlPolicyLoader {

    public static boolean applyUrlPolicy(Context context, StringReader reader) {
        SharedPreferences encryptedPreference;
        SharedPreferences.Editor prefEditor;
        boolean inBlackList = false;
        boolean inWhiteList = false;
        boolean inAdminBlackList = false;
        boolean inAdminWhiteList = false;
        boolean inCategoryId = false;
        boolean inUncategorized = false;
        boolean inReportInterval = false;
        boolean inCategoryAction = false;
        boolean inDefaultAction = false;

        // These flags handle a nested element of the same name. The first categoryId or url start
        // sets the outer flag, a nested one sets the value flag, and text counts only while the
        // value flag is set. For example, url containing url with text a adds "a", while a single
        // url element with text a adds nothing.
        boolean inCategoryIdValue = false;
        boolean inUrlValue = false;

        boolean inUrl = false;
        /* List of Rules from the policy */
        List catList = new ArrayList();
        List blackList = new ArrayList();
        List whiteList = new ArrayList();
        List adminBlackList = new ArrayList();
        List adminWhiteList = new ArrayList();

        // These stay 0 when their element is absent from the policy, and 0 is then stored.
        int uncategorizedAction = 0;
        int defaultAction = 0;
        int reportInterval = 0;
        int categoryAction = 0;

        boolean success = true;

        try {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            // With namespaces off, element names are compared as they appear, prefix included.
            factory.setNamespaceAware(false);
            XmlPullParser xpp = factory.newPullParser();
            xpp.setInput(reader);
            int eventType = xpp.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                try {
                    // getName is null for text events, but name is read only under START_TAG and
                    // END_TAG.
                    String name = xpp.getName();
                    if (eventType == XmlPullParser.START_TAG) {
                        // compareTo equal to 0 is an exact, case-sensitive match, and unknown
                        // element names are ignored.
                        if (name.compareTo("blackList") == 0) {
                            inBlackList = true;
                        } else if (name.compareTo("whiteList") == 0) {
                            inWhiteList = true;
                        } else if (name.compareTo("adminBlackList") == 0) {
                            inAdminBlackList = true;
                        } else if (name.compareTo("adminWhiteList") == 0) {
                            inAdminWhiteList = true;
                        } else if (name.compareTo("category") == 0) {
                            // Nothing here
                        } else if (name.compareTo("categoryId") == 0) {
                            // A categoryId start opens the outer level first and the inner value
                            // level only on a second, nested start; a third nested level sets no
                            // new flag.
                            if (inCategoryId == false) {
                                inCategoryId = true;
                            } else if (inCategoryIdValue == false) {
                                inCategoryIdValue = true;
                            }
                        } else if (name.compareTo("uncategorizedAction") == 0) {
                            inUncategorized = true;
                        } else if (name.compareTo("defaultAction") == 0) {
                            inDefaultAction = true;
                        } else if (name.compareTo("reportInterval") == 0) {
                            inReportInterval = true;
                        } else if (name.compareTo("categoryAction") == 0) {
                            inCategoryAction = true;
                        } else if (name.compareTo("url") == 0) {
                            if (inUrl == false) {
                                inUrl = true;
                            } else if (inUrlValue == false) {
                                inUrlValue = true;
                            }
                        }
                    } else if (eventType == XmlPullParser.END_TAG) {
                        // End tags undo the start logic in reverse order: for categoryId and url,
                        // the inner value flag is cleared before the outer one.
                        if (name.compareTo("blackList") == 0) {
                            inBlackList = false;
                        } else if (name.compareTo("whiteList") == 0) {
                            inWhiteList = false;
                        } else if (name.compareTo("adminBlackList") == 0) {
                            inAdminBlackList = false;
                        } else if (name.compareTo("adminWhiteList") == 0) {
                            inAdminWhiteList = false;
                        } else if (name.compareTo("category") == 0) {
                            // Nothing here
                        } else if (name.compareTo("categoryId") == 0) {
                            if (inCategoryIdValue == true) {
                                inCategoryIdValue = false;
                            } else if (inCategoryId == true) {
                                inCategoryId = false;
                            }
                        } else if (name.compareTo("uncategorizedAction") == 0) {
                            inUncategorized = false;
                        } else if (name.compareTo("defaultAction") == 0) {
                            inDefaultAction = false;
                        } else if (name.compareTo("reportInterval") == 0) {
                            inReportInterval = false;
                        } else if (name.compareTo("categoryAction") == 0) {
                            inCategoryAction = false;
                        } else if (name.compareTo("url") == 0) {
                            if (inUrlValue == true) {
                                inUrlValue = false;
                            } else if (inUrl == true) {
                                inUrl = false;
                            }
                        }
                    } else if (eventType == XmlPullParser.TEXT) {
                        // Text is routed to the first open context in this order: URL value,
                        // categoryAction, defaultAction, categoryId value, reportInterval,
                        // uncategorizedAction. A URL value goes to the first open list among
                        // blackList, whiteList, adminBlackList and adminWhiteList, and it is
                        // dropped if no list is open.
                        if (inUrlValue == true) {
                            /* Add the URL to blacklist */
                            if (inBlackList == true) {
                                blackList.add(xpp.getText());
                            }
                            /* Add the URL to whitelist */
                            else if (inWhiteList == true) {
                                whiteList.add(xpp.getText());
                            }
                            /* Add the URL to adminBlackList */
                            else if (inAdminBlackList == true) {
                                adminBlackList.add(xpp.getText());
                            }
                            /* Add the URL to adminWhiteList */
                            else if (inAdminWhiteList == true) {
                                adminWhiteList.add(xpp.getText());
                            }
                        } else if (inCategoryAction == true) {
                            /* Get the Category Action */
                            categoryAction = Integer.valueOf(xpp.getText());
                        } else if (inDefaultAction == true) {
                            // Integer.valueOf throws on non-numeric text, including leading or
                            // trailing whitespace, and the inner catch turns that into a false
                            // result.
                            defaultAction = Integer.valueOf(xpp.getText());
                        } else if (inCategoryIdValue == true) {
                            // The id is boxed here and unboxed by the cast in the catRules loop.
                            catList.add(Integer.valueOf(xpp.getText()));
                        } else if (inReportInterval == true) {
                            reportInterval = Integer.valueOf(xpp.getText());
                        } else if (inUncategorized == true) {
                            uncategorizedAction = Integer.valueOf(xpp.getText());
                        }
                    }
                    // Advancing happens only at the end of a successful iteration, so an exception
                    // above skips it.
                    eventType = xpp.next();
                } catch (Exception e) {
                    // Any exception inside the loop, such as a NumberFormatException or a parse
                    // error from next, stops parsing and makes the method return false.
                    FileLogger.logErrorWithThrowable("Exception", e);
                    success = false;
                    /* The parser did not advance, so stop parsing */
                    break;
                }
            }

            // Returning here skips all preference writes and service starts, so a bad policy
            // leaves the previous one in place.
            if (success == false) {
                return false;
            }

            boolean configEnabled = false;

            // Preferences file urlPolicy in mode 0, wrapped by EncryptedPreferences for reading
            // and writing.
            encryptedPreference = new EncryptedPreferences(context,
                                        context.getSharedPreferences(
                                        "urlPolicy", 0));
            prefEditor = encryptedPreference.edit();
            /* If the old reporting interval is not same as the new one,
             * reset the Timer in RemoteService */
            if (encryptedPreference.getInt("reporting", 0) != reportInterval) {
                // The stored interval is read before the clear below. A missing key reads as 0, so
                // on the first policy an interval of 0 starts nothing, while 15 starts the
                // RemoteService timer reset.
                Intent i = new Intent(context.getApplicationContext(), RemoteService.class);
                i.setFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
                i.putExtra("urlReportTimer", true);
                context.getApplicationContext().startService(i);
            }
            /* Clear any stored preferences */
            prefEditor.clear();

            /* Store in the shared preferences */
            prefEditor.putInt("catAction", categoryAction);
            // The four settings are put whether or not any list is present.
            prefEditor.putInt("defaultAction", defaultAction);
            prefEditor.putInt("reporting", reportInterval);
            prefEditor.putInt("uncat", uncategorizedAction);

            /* Check if there is anything in any of the list */
            configEnabled = false;
            // Filtering counts as configured only when at least one of the five lists is
            // non-empty; settings alone do not enable it.
            if (adminBlackList.size() > 0 || adminWhiteList.size() > 0 || blackList.size() > 0
                || whiteList.size() > 0 || catList.size() > 0) {
                configEnabled = true;
            }

            // Each list is stored as a size key plus indexed keys. For example, two black URLs
            // give blackList.size 2, blackListURL[0] and blackListURL[1], and readers need the
            // size key to know how many indexed keys to read.
            if (configEnabled == true) {
                 /* Add all the category Rules */
                prefEditor.putInt("catRules.size", catList.size());
                for (int i = 0; i < catList.size(); i++) {
                    String key = "categoryId[" + i + "]";
                    // The cast relies on catList holding only Integer values from the text branch.
                    prefEditor.putInt(key, (Integer)catList.get(i));
                }

                /* Addition of all the admin blacklisted url */
                prefEditor.putInt("adminBlackList.size",
                                                   adminBlackList.size());
                for (int i = 0; i < adminBlackList.size(); i++) {
                    String key = "adminBlackListURL[" + i
                        + "]";
                    prefEditor.putString(key, (String)adminBlackList.get(i));
                }

                   /* Addition of all the blacklisted url */
                prefEditor.putInt("blackList.size",
                                                   blackList.size());
                for (int i = 0; i < blackList.size(); i++) {
                    String key = "blackListURL[" + i + "]";
                    prefEditor.putString(key, (String)blackList.get(i));
                }

                /* Addition of all the white listed url */
                prefEditor.putInt("whiteList.size",
                                                   whiteList.size());
                for (int i = 0; i < whiteList.size(); i++) {
                    String key = "whiteListURL[" + i + "]";
                    prefEditor.putString(key, (String)whiteList.get(i));
                }

                /* Addition of all the admin whitelisted url */
                prefEditor.putInt("adminWhiteList.size",
                                                   adminWhiteList.size());
                for (int i = 0; i < adminWhiteList.size(); i++) {
                    String key = "adminWhiteListURL[" + i + "]";
                    prefEditor.putString(key, (String)adminWhiteList.get(i));
                }
                // commit writes the editor's changes synchronously, and its boolean result is not
                // checked.
                prefEditor.commit();
                FileLogger.logDebug("SoapClient commit the URL settings ");
            }

            // Store whether URL filtering is configured
            PreferenceStore.setUrlEnabled(configEnabled);

            FileLogger.logDebug("SoapClient notify URL Services ");
            // urlEnabled is true only when the anti-theft URL setting is active and filtering is
            // configured, and refreshData asks the service to reload.
            Intent serviceIntent = new Intent(context, URLFilterService.class);
            serviceIntent.putExtra("urlEnabled",
                                   PreferenceStore.isAntiTheftUrlActive() && configEnabled);
            serviceIntent.putExtra("refreshData", true);
            serviceIntent.setFlags(Intent.FLAG_DEBUG_LOG_RESOLUTION
                            | Intent.FLAG_FROM_BACKGROUND
                            | Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
            // The service is started after every successful parse, even when no list is present.
            context.startService(serviceIntent);
        } catch (XmlPullParserException xmlPull) {
            // Covers parser creation, setInput and the first getEventType call, which lie outside
            // the inner try.
            FileLogger.logErrorWithThrowable("Exception", xmlPull);
            success = false;
            xmlPull.printStackTrace();
        } catch (NullPointerException npe) {
            // Covers null dereferences after parsing, such as in the preference or context calls;
            // other runtime exceptions propagate to the caller.
            FileLogger.logErrorWithThrowable("Exception", npe);
            success = false;
            npe.printStackTrace();
        }
        // True only when parsing finished and all the steps after it ran without a caught
        // exception.
        return success;
    }
}
