/*
 * Runs one anti-malware job on a background thread and reports its progress to Android Handlers.
 * run() chooses the job from actionFlag: a storage scan (1), an app scan (14), a report
 * revalidation (40) or a rescan of recorded virus paths (57). It then stores the detections in
 * ThreatDatabase, sends reports, and may remove flagged apps. Each app manifest is rebuilt as a
 * DOM, matched against RuleDatabase rules and scored in three categories. Apps that are not
 * flagged are queued in pendingScanList for the file engine that finishScan drives. Counters,
 * scores and the current item live in fields that notifyListeners copies into a Bundle, so the
 * setters must be called before run().
 */
package net.jalnero.junos.pulse.android.scan2;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.os.StatFs;
import android.text.TextUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;

import net.jalnero.junos.pulse.android.http.SoapClient;
import net.jalnero.junos.pulse.android.scan.ScanManager;
import net.jalnero.junos.pulse.android.scan.storage.ScanReportLogger;
import net.jalnero.junos.pulse.android.scan.storage.StorageScanner;
import net.jalnero.junos.pulse.android.cert.signature.HashVerifier;
import net.jalnero.junos.pulse.android.logging.ScanLog;
import net.jalnero.junos.pulse.android.filetype.Constants;
import net.jalnero.junos.pulse.android.filetype.FileScanner;
import net.jalnero.junos.pulse.android.filetype.ScannerBase;
import net.jalnero.junos.pulse.android.filetype.TypeRecord;
import net.jalnero.junos.pulse.android.util.common.FileUtils;
import net.jalnero.junos.pulse.android.util.common.Stopwatch;
import net.jalnero.junos.pulse.android.service.RemoteService;
import net.jalnero.junos.pulse.android.util.ReportTimer;
import net.jalnero.junos.pulse.android.util.DeviceUtils;
import net.jalnero.junos.pulse.android.util.AttributeMode;
import net.jalnero.junos.pulse.android.util.ActivityLog;
import net.jalnero.junos.pulse.android.util.PreferenceStore;
import net.jalnero.junos.pulse.android.util.AppLog;
import net.jalnero.junos.pulse.android.util.NotificationHelper;
import net.jalnero.junos.pulse_samsung_newsig.android.R;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Runnable lets one instance run one job on its own thread. The onProgress override lets the
 * engine push initialisation progress into the same listener messages.
 */
public final class ScanTask implements Runnable, ProgressListener {
   public static final String KEY_INIT_CURRENT = "initCurrent";
   public static final String KEY_INIT_MESSAGE = "initMessage";
   public static final int ACTION_NONE = 0;
   public static final int ACTION_REMOVE = 1;
   /**
    * These status values are sent as Message.what. They are all distinct and nonzero, so none of
    * them can be mistaken for the 0 that addListener reads as "nothing posted yet".
    */
   public static final int AV_STATUS_SCANNING = -559038737;
   private static final double EPSILON = 1.0E-7D;
   public static final int STATUS_INIT = -559038736;
   public static final int STATUS_IDLE = -559038735;
   public static final int STATUS_COMPLETED = -559038734;
   public static final int STATUS_CANCELLED = -559038733;
   public static final int STATUS_ERROR = -559038732;
   public static final String KEY_SCAN_STATUS = "scanStatus";
   public static final String KEY_SCAN_MESSAGE = "scanMessage";
   public static final String KEY_SCAN_CANCELLED = "scanCancelled";
   public static final String KEY_TO_SCAN_FILE = "toscanfile";
   public static final String KEY_TO_SCAN_APP = "toscanApp";
   public static final String KEY_CURRENT_FILE = "currentFile";
   public static final String KEY_ACTION_FLAG = "actionFlag";
   public static final String KEY_FILE_COUNT = "fileCount";
   public static final String KEY_FILES_SCANNED = "filesScanned";
   public static final String FILES_INFECTED = "filesInfected";
   public static final String KEY_APPS_SCANNED = "appsScanned";
   public static final String KEY_APP_COUNT = "appCount";
   public static final String KEY_APPS_INFECTED = "appsInfected";
   public static final String KEY_APPS_REMOVED = "appsRemoved";
   public static final String INIT_MAX = "initMax";
   /**
    * These are static, so they outlive the instance. They stay null until some instance runs
    * initialize() with logging enabled, and the static getters read them from there.
    */
   private static String avScanLogFile = null;
   private static String avErrorLogFile = null;
   /**
    * The lock is static, so it is shared by all instances. It guards every add, remove, clear and
    * iteration of listeners, and notifyListeners holds it while it sends.
    */
   private static final Object LISTENERS_LOCK = new Object();
   private String scanFilePath;
   String currentItem;
   private PowerManager.WakeLock wakeLock;
   private PackageManager packageManager;
   private FileScanner scanEngine;
   private String externalStoragePath;
   private int statusCode = 0;
   /**
    * Holds the last status posted. 0 means no status has been posted yet. Its value becomes the
    * Message.what of every listener message.
    */
   private int scanStatus = 0;
   /**
    * Set by cancel(), possibly from another thread. The app loops, the APK loop and finishScan
    * only check it between items.
    */
   private boolean cancelled = false;
   private boolean loggingEnabled = true;
   private Set listeners = new HashSet();
   private String scanAppPackage = "";
   /**
    * With the default -1, run's switch matches no case. Only the post-processing and the database
    * update then run.
    */
   private int actionFlag = -1;
   private int fileCount = 0;
   int filesScanned = 0;
   private int infectedCount = 0;
   /**
    * Stays -1 until a scan sets a count. scanInstalledApps puts it back to -1 for its
    * prohibited-app pass.
    */
   private int appCount = -1;
   private int appsScanned = 0;
   private int totalAppCount = 0;
   private int filesRemoved = 0;
   private int appsInfected = 0;
   private int appsRemoved = 0;
   /**
    * Filled from the engine after each finishScan. It is added to ScanLog and printed in the
    * end-of-scan summary.
    */
   private Long scannedSize = Long.valueOf(0);
   private int initMax = 0;
   private int initCurrent = 0;
   private String initMessage = null;
   private String scanMessage = null;
   /**
    * Holds one RuleRecord for each infected file from the most recent finishScan. initialize
    * clears it, and case 57 clears it after each path.
    */
   private List infectedFiles = new ArrayList();
   /**
    * Holds the source paths that scanManifest left unflagged. finishScan passes them to the file
    * engine in one scanAll call and then clears the list.
    */
   private List pendingScanList = new ArrayList();
   List rules = null;
   List prohibitedRules = null;
   /**
    * Collects one SpywareRecord for each app scanned and for each flagged APK file. run works
    * through the list after its switch.
    */
   List scanResults = new ArrayList();
   /**
    * Loaded lazily from ThreatDatabase.emptyList(). Package names in this list exempt an app from
    * the spyware-score test only.
    */
   List whitelist = null;
   private double suspiciousScore = 0.0D;
   private double malwareScore = 0.0D;
   private double spywareScore = 0.0D;
   /**
    * Holds the malware ids of the rules that matched in the latest scanManifest call. It is passed
    * along with each SpywareRecord built right after that call.
    */
   List detectedRules = new ArrayList();
   /**
    * Receives the ScanLog output through the ScanReportLogger that initialize installs.
    */
   private final Handler logHandler = new ScanMessageHandler(this);
   private Context context;

   private ScanTask(Context context) {
      this.context = context;
   }

   /**
    * The initial Handler is added under the shared lock, like any later addListener call.
    */
   public ScanTask(Context context, Handler initialListener) {
      this.context = context;
      if(initialListener != null) {
         synchronized(LISTENERS_LOCK) {
            this.listeners.add(initialListener);
         }
      }

   }

   public static String getAvScanLogFile() {
      return avScanLogFile;
   }

   /**
    * Rebuilds a binary manifest as a DOM. Each start event (2) creates an element, copies every
    * attribute through DeviceUtils.resolveResourceString, appends it and descends into it. An end
    * event (3) climbs back to the parent, and event 1 stops the walk. For example,
    * <manifest><application/></manifest> nests application under manifest and then climbs twice
    * back to the document. A null parser, or any exception, yields null.
    */
   private static Document parseManifestDocument(XmlResourceParser parser, Resources resources) {
      Document doc = null;
      if(parser != null) {
         try {
            Document newDoc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
            int eventType = parser.getEventType();
            Node curNode = newDoc;

            while(eventType != 1) {
               switch(eventType) {
               case 2:
                  Element element = newDoc.createElement(parser.getName());
                  int i = 0;

                  while(i < parser.getAttributeCount()) {
                     String attrValue = DeviceUtils.resolveResourceString(parser.getAttributeValue(i), resources);
                     element.setAttribute(parser.getAttributeName(i), attrValue);
                     ++i;
                  }

                  curNode.appendChild(element);
                  curNode = element;
                  break;
               case 3:
                  // An end event at document level has no parent, so it throws. The catch then
                  // logs it and returns null in place of a partial tree.
                  curNode = curNode.getParentNode();
                  if(curNode == null) {
                     throw new Exception("Confused element hierarchy");
                  }
                  break;
               default:
                  break;
               }

               // An exception thrown while advancing the parser is caught in the same way and
               // gives a null document.
               eventType = parser.next();
            }

            doc = newDoc;
         } catch (Exception ex) {
            AppLog.logError2("create document exception");
         }
      }

      return doc;
   }

   /**
    * Hands one package to RemoteService. run passes action 0 for a blacklisted app it failed to
    * remove and 1 for spyware it did not auto-remove, in both cases only during a single-app scan.
    */
   private void startRemoteService(String manifestNode, int action) {
      Intent remoteIntent = new Intent(this.context, RemoteService.class);
      remoteIntent.setFlags(39);
      remoteIntent.putExtra("name", manifestNode);
      remoteIntent.putExtra("type", action);
      this.context.startService(remoteIntent);
   }

   /**
    * Scores one installed app with the rule set picked by scanMode: 0 is the type used for
    * prohibitedRules and 1 the type used for rules. It returns false for a missing asset manager,
    * an unreadable manifest, an unflagged app or any exception. A flagged app increments
    * appsInfected and returns true. Whatever the outcome, the finally block records a
    * SpywareRecord whenever the manifest text is non-empty.
    */
   private boolean scanApplication(ApplicationInfo appInfo, int scanMode) {
      ++this.appsScanned;
      // Sets the STATUS_INIT value so that listeners show the app label as initialisation
      // progress.
      this.scanStatus = -559038736;
      this.currentItem = appInfo.loadLabel(this.packageManager).toString();
      this.notifyListeners();
      this.detectedRules.clear();
      this.suspiciousScore = 0.0D;
      this.malwareScore = 0.0D;
      this.spywareScore = 0.0D;

      try {
         // Reads the manifest through the other package's own context. An unknown package throws,
         // which the catch turns into false.
         AssetManager assetManager = this.context.createPackageContext(appInfo.packageName, 0).getAssets();
         if(assetManager == null) {
            return false;
         }

         Resources resources = new Resources(assetManager, this.context.getResources().getDisplayMetrics(), this.context.getResources().getConfiguration());
         // sourceDir is passed so that, if the app is not flagged, scanManifest queues its path
         // for the file engine.
         Document xmlDocument = parseManifestDocument(assetManager.openXmlResourceParser("AndroidManifest.xml"), resources);
         if(xmlDocument == null || !this.scanManifest(xmlDocument, appInfo.packageName, appInfo.sourceDir, scanMode)) {
            return false;
         }

         ++this.appsInfected;
      } catch (Exception ex) {
         AppLog.logError2("scanAppPermission exception: " + ex);
         return false;
      } finally {
         // A finally block still runs after the early returns above. The manifest is fetched again
         // as text, and its MD5 becomes the hash stored in the record.
         String manifest = DeviceUtils.getManifestXml(this.context, appInfo.packageName, AttributeMode.RAW_ATTRIBUTE_VALUES);
         if(!TextUtils.isEmpty(manifest)) {
            String manifestHash = DeviceUtils.md5Hex(manifest);
            // Records the scores left by the scanManifest call; after an early failure these are
            // the zero values reset at the start of this method.
            this.scanResults.add(new SpywareRecord(appInfo.packageName, manifestHash, this.suspiciousScore, this.malwareScore, this.spywareScore, System.currentTimeMillis(), this.detectedRules));
         }

      }

      return true;
   }

   /**
    * Evaluates every rule of ruleType against the document. Each matching rule adds its malware id
    * and applies its scores by category: 0 is malware, 1 is suspicious and 2 is spyware. A rule
    * with the stop action ends the loop. The totals then decide whether the app is infected, of
    * low suspicion, or queued for file scanning.
    */
   private boolean scanManifest(Document xmlDocument, String pkgName, String sourceDir, int ruleType) {
      this.suspiciousScore = 0.0D;
      this.malwareScore = 0.0D;
      this.spywareScore = 0.0D;
      this.detectedRules.clear();
      // Loads rules lazily. If this type is not yet present, initMessage tells listeners the rules
      // are being built, and the lookup is retried after a successful load.
      List ruleList = RuleDatabase.getRulesByType(ruleType);
      if(ruleList == null) {
         this.initMessage = this.context.getString(R.string.scan_init_buildrules);
         if(RuleDatabase.loadRules(this.context)) {
            ruleList = RuleDatabase.getRulesByType(ruleType);
         }
      }

      Iterator ruleIterator = ruleList.iterator();

      while(ruleIterator.hasNext()) {
         MalwareRule rule = (MalwareRule)ruleIterator.next();

         try {
            // A match counts when the result is a Node or Boolean true. Any other result type is
            // ignored. An exception from one rule is logged, and the loop moves on to the next
            // rule.
            Object match = rule.getExpression().selectSingleNode(xmlDocument);
            if(match != null && (match instanceof Node || match instanceof Boolean && ((Boolean)match).booleanValue())) {
               this.detectedRules.add(rule.getMalwareId());
               Iterator scoreIterator = rule.getActions().scores.iterator();

               while(scoreIterator.hasNext()) {
                  RuleScore ruleScore = (RuleScore)scoreIterator.next();
                  if(ruleScore.scoreType == 2) {
                     // Absolute score: replaces the current value
                     double score = ruleScore.score;
                     switch(ruleScore.category) {
                     case 0:
                        this.malwareScore = score;
                        break;
                     case 1:
                        this.suspiciousScore = score;
                        break;
                     case 2:
                        this.spywareScore = score;
                     }
                  } else if(ruleScore.scoreType == 1) {
                     // Incremental score: added to the current value
                     double score = ruleScore.score;
                     switch(ruleScore.category) {
                     case 0:
                        this.malwareScore += score;
                        break;
                     case 1:
                        this.suspiciousScore += score;
                        break;
                     case 2:
                        this.spywareScore += score;
                     }
                  }
               }

               // Stopping here leaves the scores of later rules out of the totals.
               if(rule.getActions().stop) {
                  break;
               }
            }
         } catch (Exception ex) {
            AppLog.logError2("scanManifest exception: " + ex);
         }
      }

      if(this.whitelist == null) {
         Context ctx = this.context;
         this.whitelist = ThreatDatabase.emptyList();
      }

      boolean infected = false;
      boolean lowSuspicion = false;
      // The && binds before ||, so the whitelist exempts only the spyware test. For example,
      // malware 1.0 is infected. Suspicious 0.6 plus 0.5 gives 1.1, which is infected even for a
      // whitelisted package. Spyware 1.0 for a whitelisted package falls through.
      if(this.malwareScore >= 1.0D) {
         infected = true;
      } else if(this.suspiciousScore >= 1.0D || this.spywareScore >= 1.0D && !this.whitelist.contains(pkgName)) {
         infected = true;
      } else if(Math.abs(this.suspiciousScore - 0.1D) < 1.0E-7D) {
         lowSuspicion = true;
      }

      // An app with no verdict is queued for the file engine. A low-suspicion app gets install
      // status 1 and is not queued. An infected app is neither queued nor updated here.
      if(!infected && !lowSuspicion) {
         this.pendingScanList.add(sourceDir);
      } else if(lowSuspicion) {
         ThreatDatabase.updateSpywareInstallStatus(this.context, pkgName, 1);
      }

      return infected;
   }

   public static String getAvErrorLogFile() {
      return avErrorLogFile;
   }

   private boolean isCancelled() {
      return this.cancelled;
   }

   /**
    * Checks the hash first. RESULT_PASS returns true and RESULT_LISTED returns false, both without
    * parsing. Any other result loads the APK's manifest and scans it with rule type 1. A true
    * result adds a SpywareRecord keyed by the file path, and run reads true as infected.
    * Exceptions and unflagged files return false.
    */
   private boolean scanApkFile(String fileName) {
      try {
         switch(HashVerifier.checkHash(fileName)) {
         case HashVerifier.RESULT_PASS:
            return true;
         case HashVerifier.RESULT_LISTED:
            return false;
         default:
            // The APK is attached to a fresh AssetManager through reflection. The returned cookie
            // picks that APK's manifest in openXmlResourceParser.
            AssetManager assetManager = AssetManager.class.newInstance();
            Class[] paramTypes = new Class[]{String.class};
            // Register the APK with the asset manager so its manifest can be read
            Method addAssetPath = assetManager.getClass().getMethod("addAssetPath", paramTypes);
            int assetCookie = -1;
            if(assetManager != null && addAssetPath != null) {
               assetCookie = ((Integer)addAssetPath.invoke(assetManager, new Object[]{fileName})).intValue();
            }

            XmlResourceParser manifestParser = assetManager.openXmlResourceParser(assetCookie, "AndroidManifest.xml");
            Resources resources = new Resources(assetManager, this.context.getResources().getDisplayMetrics(), this.context.getResources().getConfiguration());
            Document xmlDocument = parseManifestDocument(manifestParser, resources);
            // The DOM already holds the resolved strings, so the asset manager can be closed
            // before scoring.
            assetManager.close();
            // The path is passed as both package name and source dir, so an unflagged APK's path
            // is queued for finishScan.
            if(xmlDocument != null && this.scanManifest(xmlDocument, fileName, fileName, 1)) {
               // A flagged APK gets a minimal manifest snippet with its package and label. The
               // snippet is stored in preferences under the MD5 of "APK_FILE:" plus the canonical
               // path.
               NodeList rootList = xmlDocument.getElementsByTagName("manifest");
               if(rootList.getLength() > 0) {
                  Node rootNode = rootList.item(0);
                  if(rootNode.getNodeType() == 1) {
                     Element manifestElement = (Element)rootNode;
                     String packageName = manifestElement.getAttribute("package");
                     if(!TextUtils.isEmpty(packageName)) {
                        NodeList appNodes = manifestElement.getElementsByTagName("application");
                        if(appNodes.getLength() > 0) {
                           Node appNode = appNodes.item(0);
                           if(appNode.getNodeType() == 1) {
                              Element appElement = (Element)appNode;
                              // The attribute name depends on how the parser reports it, so
                              // "label" is tried first and "android:label" second.
                              String appLabel = appElement.getAttribute("label");
                              if(TextUtils.isEmpty(appLabel)) {
                                 appLabel = appElement.getAttribute("android:label");
                              }

                              if(!TextUtils.isEmpty(appLabel)) {
                                 String file = "APK_FILE:" + ThreatDatabase.canonicalPath(fileName);
                                 String key = DeviceUtils.md5Hex(file);
                                 String sb = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<" + "manifest" + " package" + "=\"" + packageName + "\">\n" + "<" + "application" + " " + "android" + ":label" + "=\"" + appLabel + "\">\n" + "</" + "application" + ">\n" + "</" + "manifest" + ">\n";
                                 PreferenceStore.putStringPref(key, sb);
                              }
                           }
                        }
                     }
                  }
               }

               // In this record the package-name field holds the file path, and the hash field
               // holds the path's MD5 in place of a manifest hash.
               String pkgname = DeviceUtils.md5Hex(fileName);
               SpywareRecord score = new SpywareRecord(fileName, pkgname, this.suspiciousScore, this.malwareScore, this.spywareScore, System.currentTimeMillis(), this.detectedRules);
               score.setRemoved(3);
               // The file's timestamp and length are recorded, or 0 for both if the file has
               // vanished.
               File file1 = new File(fileName);
               if(file1.exists()) {
                  score.setLastModified(file1.lastModified());
                  score.setFileLength(file1.length());
               } else {
                  score.setLastModified(0L);
                  score.setFileLength(0L);
               }

               this.scanResults.add(score);
               return true;
            }
            break;
         }
      } catch (Exception ex) {
         AppLog.logError2("scanAPKFiles exception: " + ex);
      }

      return false;
   }

   private int getStatusCode() {
      return this.statusCode;
   }

   /**
    * Scans a single package. It first uses rule type 0. If that does not flag the app and its hash
    * is RESULT_UNKNOWN, it scans again with type 1. Because scanApplication increments appsScanned
    * each time, that second pass makes appsScanned reach 2 while appCount is 1.
    */
   private void scanPackage(String packageName) {
      ActivityLog.logInfo(this.context.getString(R.string.vg_scanapp_start));

      try {
         this.initMessage = this.context.getString(R.string.scan_init_buildrules);
         this.appsScanned = 0;
         this.appCount = 1;
         this.appsInfected = 0;
         ApplicationInfo appInfo = this.packageManager.getApplicationInfo(packageName, 128);
         if(!this.scanApplication(appInfo, 0) && HashVerifier.checkHash(appInfo.publicSourceDir) == HashVerifier.RESULT_UNKNOWN) {
            this.scanApplication(appInfo, 1);
         }
      } catch (PackageManager.NameNotFoundException ex) {
         AppLog.logError2("Couldn't find the package Application Info");
      }

   }

   /**
    * Returns whole megabytes free on the data partition, or -1 on failure. For example, 100000
    * free blocks × 4096 bytes = 409600000 bytes, and dividing by 1048576 truncates to 390.
    */
   private static long getInternalAvailableSpace() {
      long availableSpace = -1L;

      try {
         StatFs statFs = new StatFs(Environment.getDataDirectory().getPath());
         statFs.restat(Environment.getDataDirectory().getPath());
         long availableBlocks = (long)statFs.getAvailableBlocks();
         long blockSize = (long)statFs.getBlockSize();
         availableSpace = availableBlocks * blockSize / 1048576L;
      } catch (Exception ex) {
         AppLog.logDebug("getInternalAvailableSpace exception: " + ex);
      }

      return availableSpace;
   }

   private static long getExternalAvailableSpace() {
      long availableSpace = -1L;

      try {
         StatFs statFs = new StatFs(Environment.getExternalStorageDirectory().getPath());
         statFs.restat(Environment.getExternalStorageDirectory().getPath());
         long availableBlocks = (long)statFs.getAvailableBlocks();
         long blockSize = (long)statFs.getBlockSize();
         availableSpace = availableBlocks * blockSize / 1048576L;
      } catch (Exception ex) {
         AppLog.logDebug("getExternalAvailableStorage exception: " + ex);
      }

      return availableSpace;
   }

   /**
    * Used megabytes are (total − available) bytes divided by 1048576. For example, (250000 −
    * 100000) blocks × 4096 bytes = 614400000 bytes, which gives 585. A failure returns -1.
    */
   private static long getUsedDataStorage() {
      long usedSpace = -1L;

      try {
         StatFs statFs = new StatFs(Environment.getDataDirectory().getPath());
         statFs.restat(Environment.getDataDirectory().getPath());
         long blockCount = (long)statFs.getBlockCount();
         long blockSize = (long)statFs.getBlockSize();
         long totalSpace = blockCount * blockSize;
         long availableBlocks = (long)statFs.getAvailableBlocks();
         long availableSpace = availableBlocks * blockSize;
         usedSpace = (totalSpace - availableSpace) / 1048576L;
      } catch (Exception ex) {
         AppLog.logDebug("getUsedDataStorage exception: " + ex);
      }

      return usedSpace;
   }

   private static long getUsedExternalStorage() {
      long usedSpace = -1L;

      try {
         StatFs statFs = new StatFs(Environment.getExternalStorageDirectory().getPath());
         statFs.restat(Environment.getExternalStorageDirectory().getPath());
         long blockCount = (long)statFs.getBlockCount();
         long blockSize = (long)statFs.getBlockSize();
         long totalSpace = blockCount * blockSize;
         long availableBlocks = (long)statFs.getAvailableBlocks();
         long availableSpace = availableBlocks * blockSize;
         usedSpace = (totalSpace - availableSpace) / 1048576L;
      } catch (Exception ex) {
         AppLog.logDebug("getUsedExternalStorage exception: " + ex);
      }

      return usedSpace;
   }

   private int getScanStatus() {
      return this.scanStatus;
   }

   /**
    * Prepares one run. It sets up logging when enabled, places the temp directory, configures the
    * engine, feeds it db.txt and loads both rule types. It then clears the per-run lists. If
    * db.txt cannot be opened, an IOException is thrown, and run's catch turns it into the
    * cancelled status.
    */
   private void initialize() throws IOException {
      if(this.loggingEnabled) {
         ScanLog.setLogger(new ScanReportLogger(this.logHandler));
         String logDirectory = this.context.getFilesDir() + System.getProperty("file.separator") + "av_logs" + System.getProperty("file.separator");
         AppLog.logDebug("ave logDir=" + logDirectory);
         // Empty resource strings fall back to the default log file names.
         avScanLogFile = this.context.getString(R.string.av_scan_log_filename);
         if(TextUtils.isEmpty(avScanLogFile)) {
            avScanLogFile = "scan_log.txt";
         }

         avErrorLogFile = this.context.getString(R.string.av_error_log_filename);
         if(TextUtils.isEmpty(avErrorLogFile)) {
            avErrorLogFile = "error_log.txt";
         }

         String avReportLogFile = this.context.getString(R.string.av_report_log_filename);
         if(TextUtils.isEmpty(avReportLogFile)) {
            avReportLogFile = "report_log.txt";
         }

         ScanLog.setLogDirectory(logDirectory);
         ScanLog.setScanLogName(avScanLogFile);
         ScanLog.setErrorLogName(avErrorLogFile);
         ScanLog.setReportLogName(avReportLogFile);
         ScanLog.initializeWithMode(ScanLog.MODE_APPEND);
      }

      long freeStorageInMB = getInternalAvailableSpace();
      AppLog.logDebug("freeStorageInMB=" + freeStorageInMB);
      // With more than 128 MB free, temp files go under the app's files dir and the engine's
      // memory cap is set to one eighth of free space: 400 MB free gives 50. Otherwise temp goes
      // to /sdcard/av_temp and no cap is set.
      if(freeStorageInMB > 128L) {
         String tempDir = this.context.getFilesDir() + System.getProperty("file.separator") + "av_temp";
         Constants.initTempDir(tempDir);
         ScannerBase.setMaxMemoryMb(freeStorageInMB >> 3);
      } else {
         String tempDir = System.getProperty("file.separator") + "sdcard" + System.getProperty("file.separator") + "av_temp";
         Constants.initTempDir(tempDir);
      }

      this.externalStoragePath = Environment.getExternalStorageDirectory().getAbsolutePath();
      this.scanEngine = new FileScanner();
      this.scanEngine.setStrict(PreferenceStore.isScanArchive());
      this.scanEngine.setTempDir(this.externalStoragePath);
      boolean doTopLevelScan = this.context.getResources().getBoolean(R.bool.do_top_level_scan_for_apks);
      AppLog.logDebug("doTopLevelScan=" + doTopLevelScan);
      this.scanEngine.setDebug(doTopLevelScan);
      InputStream dbStream = this.context.openFileInput("db.txt");
      this.scanEngine.setInput(dbStream);
      dbStream.close();
      // A failed load leaves rules and prohibitedRules null. scanInstalledApps then skips its
      // prohibited pass and keeps every app.
      if(RuleDatabase.loadRules(this.context)) {
         this.rules = RuleDatabase.getRulesByType(1);
         AppLog.logDebug("Number of rules: " + this.rules.size());
         this.prohibitedRules = RuleDatabase.getRulesByType(0);
         AppLog.logDebug("Number of prohibitedrules: " + this.prohibitedRules.size());
      } else {
         AppLog.logError2("DB failed");
      }

      this.packageManager = this.context.getPackageManager();
      this.infectedFiles.clear();
      this.pendingScanList.clear();
      NotificationHelper.removePulseNotification(this.context, 14);
   }

   /**
    * Runs the file engine only when there is something to scan: queued app paths or a
    * scanFilePath. It logs and summarises the result, copies ScanLog's counts into the fields, and
    * turns each infected entry into a RuleRecord in infectedFiles. Cancelling skips the engine
    * calls but still collects the results and writes the logs.
    */
   private void finishScan() {
      if(this.pendingScanList != null && this.pendingScanList.size() > 0 || !TextUtils.isEmpty(this.scanFilePath)) {
         try {
            Stopwatch stopwatch = new Stopwatch();
            stopwatch.start();
            if(!TextUtils.isEmpty(this.scanFilePath)) {
               File target = new File(this.scanFilePath);
               if(target.isFile()) {
                  ActivityLog.logInfo(this.context.getString(R.string.vg_scan_file, this.scanFilePath));
                  // A single file adds 1 to fileCount. For a directory, the count came from
                  // StorageScanner.scanPath in run.
                  ++this.fileCount;
               } else {
                  ActivityLog.logInfo(this.context.getString(R.string.vg_scan_directory, this.scanFilePath));
               }
            }

            this.scanStatus = -559038736;
            this.notifyListeners();
            this.scanEngine.getDebug();

            if(!this.cancelled) {
               if(this.pendingScanList != null && this.pendingScanList.size() > 0) {
                  // Queued paths add to fileCount before the engine scans them all in one call.
                  // The queue is then emptied so a later call cannot scan them again.
                  this.fileCount += this.pendingScanList.size();
                  this.scanEngine.scanAll(this.pendingScanList);
                  this.pendingScanList.clear();
               }

               if(!TextUtils.isEmpty(this.scanFilePath)) {
                  this.scanEngine.scanInput(this.scanFilePath);
               }
            }

            stopwatch.stop();
            this.scannedSize = this.scanEngine.isTempCleared();
            ScanLog.addBytesScanned(this.scannedSize.longValue());
            if(this.loggingEnabled) {
               ScanLog.markCompleted();
               ScanLog.setElapsedTime(stopwatch.formatElapsed());
            }
         } catch (Exception ex) {
            AppLog.logError2("Scan terminated with exception: " + ex);
            this.cancelled = true;
         } catch (StackOverflowError err) {
            AppLog.logError2("Scan terminated with error: " + err);
            this.cancelled = true;
         }

         if(this.loggingEnabled) {
            ScanLog.summarize();
            ScanLog.buildReports();
            ScanLog.writeLogs();
         }

         // These counts are read back from ScanLog even after an exception, so listeners see what
         // was done before the failure.
         this.infectedCount = ScanLog.getInfectedCount();
         this.filesScanned = ScanLog.getScannedFiles();
         this.filesRemoved = ScanLog.getSkippedFiles();
         if(this.infectedCount > 0) {
            List detections = (List)ScanLog.getInfectedFiles();
            Iterator detectionIterator = detections.iterator();

            while(detectionIterator.hasNext()) {
               // Each detection's name serves as both the malware id and the file path whose
               // timestamp and length are recorded. Its description is stored as the version.
               TypeRecord infectedFile = (TypeRecord)detectionIterator.next();
               RuleRecord virusRecord = new RuleRecord();
               virusRecord.setMalwareId(infectedFile.getName());
               virusRecord.setVersion(infectedFile.getDescription());
               File scanFile = new File(virusRecord.getMalwareId());
               if(scanFile.exists()) {
                  virusRecord.setLastModified(scanFile.lastModified());
                  virusRecord.setFileLength(scanFile.length());
               } else {
                  virusRecord.setLastModified(0L);
                  virusRecord.setFileLength(0L);
               }

               this.infectedFiles.add(virusRecord);
            }
         }

         if(this.cancelled) {
            ActivityLog.logInfo(this.context.getString(R.string.vg_scan_cancel, new Object[]{Integer.valueOf(this.filesScanned), Integer.valueOf(this.infectedCount)}));
         } else {
            ActivityLog.logInfo(this.context.getString(R.string.vg_scan_finish, new Object[]{Integer.valueOf(this.filesScanned), Integer.valueOf(this.infectedCount)}));
         }

         try {
            FileUtils.deletePath("av_temp");
         } catch (Exception ex) {
            ScanLog.appendErrorLog("Error in post processing: " + ex.getMessage());
            AppLog.logError2("Error in post processing: " + ex);
         }

      }
   }

   /**
    * Scans apps in three passes. Pass 1 applies the prohibited rules (type 0) to /data/app apps
    * and keeps the unflagged ones. Pass 2 keeps only the candidates whose hash is unknown and
    * marks the others as removed. Pass 3 scans the candidates with type 1. The installedApps list
    * is emptied after pass 1 and reused for the candidates.
    */
   private void scanInstalledApps() {
      ActivityLog.logInfo(this.context.getString(R.string.vg_scanapp_start));
      String pkgName = this.context.getPackageName();
      this.initMessage = this.context.getString(R.string.scan_init_buildrules);
      List installedApps = this.packageManager.getInstalledApplications(8192);
      ArrayList nonProhibitedApps = new ArrayList();
      this.appCount = -1;
      this.scanMessage = this.context.getString(R.string.scan_init_prohibited_apps);
      int prohibitedAppCount;
      // Without prohibited rules, every installed app goes straight to the verify pass.
      if(this.prohibitedRules != null && !this.prohibitedRules.isEmpty()) {
         prohibitedAppCount = 0;
         Iterator appIterator = installedApps.iterator();

         while(appIterator.hasNext()) {
            ApplicationInfo appInfo = (ApplicationInfo)appIterator.next();
            this.currentItem = appInfo.loadLabel(this.packageManager).toString();
            this.scanStatus = -559038736;
            this.notifyListeners();
            if(this.cancelled) {
               break;
            }

            // With prohibited rules present, apps outside /data/app are neither kept nor counted.
            if(appInfo.publicSourceDir.startsWith("/data/app")) {
               if(!this.scanApplication(appInfo, 0)) {
                  nonProhibitedApps.add(appInfo);
               } else {
                  ++prohibitedAppCount;
               }
            }
         }
      } else {
         nonProhibitedApps.addAll(installedApps);
         prohibitedAppCount = 0;
      }

      // Drops the paths queued during the type-0 pass, so only the type-1 pass decides what
      // reaches finishScan.
      this.pendingScanList.clear();
      installedApps.clear();
      this.appCount = nonProhibitedApps.size();
      // For example, 40 kept apps plus 2 prohibited ones gives a totalAppCount of 42.
      this.totalAppCount = this.appCount + prohibitedAppCount;
      this.scanMessage = this.context.getString(R.string.scan_init_verifyapplist);
      int i = 0;
      Iterator verifyIterator = nonProhibitedApps.iterator();

      // Apps whose hash is unknown are collected for a full rule scan
      while(verifyIterator.hasNext()) {
         ApplicationInfo appInfo = (ApplicationInfo)verifyIterator.next();
         if(this.cancelled) {
            break;
         }

         this.scanStatus = -559038736;
         this.currentItem = appInfo.loadLabel(this.packageManager).toString();
         // Progress reports the index before it is incremented, so the first of 40 apps shows 0 of
         // 40.
         this.appsScanned = i;
         this.initCurrent = i;
         this.initMax = this.appCount;
         this.notifyListeners();
         ++i;
         String appFilePath = appInfo.publicSourceDir;
         // An app with flag bit 128 counts only if it is in /data/app. An app with bit 1 clear
         // counts unless it is this app, and only if it is in /data/app. Apps with bit 1 set and
         // bit 128 clear are skipped.
         if((appInfo.flags & 128) != 0) {
            if(!appFilePath.startsWith("/data/app")) {
               continue;
            }

            if(HashVerifier.checkHash(appFilePath) == HashVerifier.RESULT_UNKNOWN) {
               installedApps.add(appInfo);
            } else {
               // A known hash skips the rule scan, and the app is recorded as removed with install
               // status 1.
               ThreatDatabase.markVirusRemoved(this.context, appFilePath);
               ThreatDatabase.updateSpywareInstallStatus(this.context, appInfo.packageName, 1);
            }
         } else if((appInfo.flags & 1) == 0) {
            if(appInfo.packageName.equalsIgnoreCase(pkgName)) {
               continue;
            }

            if(appFilePath.startsWith("/data/app")) {
               if(HashVerifier.checkHash(appFilePath) == HashVerifier.RESULT_UNKNOWN) {
                  installedApps.add(appInfo);
               } else {
                  ThreatDatabase.markVirusRemoved(this.context, appFilePath);
                  ThreatDatabase.updateSpywareInstallStatus(this.context, appInfo.packageName, 1);
               }
            }
         }
      }

      this.scanMessage = null;
      // appCount now means the number of candidates, and the counters restart for the type-1 pass.
      this.appCount = installedApps.size();
      this.appsScanned = 0;
      this.appsInfected = 0;
      this.scanMessage = this.context.getString(R.string.scan_in_progress);
      Iterator scanIterator = installedApps.iterator();

      while(scanIterator.hasNext()) {
         ApplicationInfo appInfo = (ApplicationInfo)scanIterator.next();
         // The return value is not used here. The outcome is carried by appsInfected, scanResults
         // and pendingScanList.
         this.scanApplication(appInfo, 1);
         if(this.cancelled) {
            break;
         }
      }

   }

   /**
    * Builds the Bundle once, outside the lock, and attaches that same Bundle to each Handler's
    * message, with scanStatus as what. Sending happens while the lock is held.
    */
   final void notifyListeners() {
      Bundle statusBundle = this.buildStatusBundle();
      synchronized(LISTENERS_LOCK) {
         Iterator listenerIterator = this.listeners.iterator();

         while(listenerIterator.hasNext()) {
            Handler listener = (Handler)listenerIterator.next();
            Message msg = listener.obtainMessage(this.scanStatus);
            msg.setData(statusBundle);
            listener.sendMessage(msg);
         }

      }
   }

   private Bundle buildStatusBundle() {
      Bundle statusBundle = new Bundle();
      statusBundle.putInt("scanStatus", this.scanStatus);
      statusBundle.putBoolean("scanCancelled", this.cancelled);
      statusBundle.putString("toscanfile", this.scanFilePath);
      statusBundle.putString("toscanApp", this.scanAppPackage);
      statusBundle.putString("currentFile", this.currentItem);
      statusBundle.putString("scanMessage", this.scanMessage);
      statusBundle.putInt("actionFlag", this.actionFlag);
      statusBundle.putInt("fileCount", this.fileCount);
      statusBundle.putInt("filesScanned", this.filesScanned);
      statusBundle.putInt("filesInfected", this.infectedCount);
      statusBundle.putInt("appsScanned", this.appsScanned);
      statusBundle.putInt("appCount", this.appCount);
      statusBundle.putInt("appsInfected", this.appsInfected);
      statusBundle.putInt("appsRemoved", this.appsRemoved);
      statusBundle.putInt("initCurrent", this.initCurrent);
      statusBundle.putInt("initMax", this.initMax);
      statusBundle.putString("initMessage", this.initMessage);
      return statusBundle;
   }

   private int getFileCount() {
      return this.fileCount;
   }

   private int getFilesScanned() {
      return this.filesScanned;
   }

   private int getFilesRemoved() {
      return this.filesRemoved;
   }

   /**
    * Adds files scanned and files that ScanLog counted as skipped.
    */
   private int getTotalFileCount() {
      return this.filesScanned + this.filesRemoved;
   }

   private String getCurrentItem() {
      return this.currentItem;
   }

   private int getFilesInfected() {
      return this.infectedCount;
   }

   private int getAppCount() {
      return this.appCount;
   }

   private int getAppsScanned() {
      return this.appsScanned;
   }

   private int getAppsInfected() {
      return this.appsInfected;
   }

   public final void setActionFlag(int actionFlag) {
      this.actionFlag = actionFlag;
   }

   @Override
   public final void onProgress(int max, int current) {
      this.initCurrent = current;
      this.initMax = max;
      this.notifyListeners();
   }

   /**
    * A Handler added after a status has been posted gets the current snapshot at once, so it does
    * not wait for the next notification. The snapshot is sent before the Handler joins the set.
    */
   public final void addListener(Handler listener) {
      if(listener != null) {
         if(this.scanStatus != 0) {
            Bundle statusBundle = this.buildStatusBundle();
            Message msg = listener.obtainMessage(this.scanStatus);
            msg.setData(statusBundle);
            listener.sendMessage(msg);
         }

         synchronized(LISTENERS_LOCK) {
            this.listeners.add(listener);
         }
      }

   }

   public final void setLoggingEnabled(boolean enableLogging) {
      this.loggingEnabled = enableLogging;
   }

   /**
    * True only for a file-scan job (actionFlag 1) whose path equals job exactly. For example,
    * "/sdcard/" does not match "/sdcard".
    */
   public final boolean isTargetFile(String job) {
      return 1 == this.actionFlag &&
            job != null &&
            this.scanFilePath != null &&
            job.equals(this.scanFilePath);
   }

   public final void removeListener(Handler listener) {
      if(listener != null) {
         synchronized(LISTENERS_LOCK) {
            this.listeners.remove(listener);
         }
      }

   }

   public final void setScanFilePath(String scanFilePath) {
      this.scanFilePath = scanFilePath;
   }

   /**
    * Besides setting the flag, this resets FileScanner's static state. The loops here stop only at
    * their next cancellation check.
    */
   public final void cancel() {
      this.cancelled = true;
      FileScanner.resetState();
   }

   public final void setScanAppPackage(String packageName) {
      this.scanAppPackage = packageName;
   }

   @Override
   public final void run() {
      if(!DeviceUtils.isScanSuppressed(this.context) && PreferenceStore.isVirusguardEnabled()) {
         boolean fullScan = false;
         boolean sdCardScan = false;
         boolean appScan = false;
         boolean skipQuarantineUpdate = false;
         long scanStartTime = 0L;

         try {
            this.scanStatus = -559038737;
            AppLog.logDebug("run - Start Scanning.");
            this.notifyListeners();
            ActivityLog.open(this.context);
            PowerManager powerManager = (PowerManager)this.context.getSystemService("power");
            // The wake lock is held from here until the finally block releases it, covering the
            // whole job.
            this.wakeLock = powerManager.newWakeLock(1, "My Tag");
            this.wakeLock.acquire();
            scanStartTime = System.currentTimeMillis();
            this.initialize();
            // initialize leaves cancelled untouched. The scanning status is posted again only if
            // no cancel arrived during setup.
            if(!this.cancelled) {
               this.scanStatus = -559038737;
            }

            switch(this.actionFlag) {
            case 1:
               // A null path becomes "/", and "/" counts as a full scan.
               if(this.scanFilePath == null) {
                  fullScan = true;
                  this.scanFilePath = "/";
               } else if(this.scanFilePath.equals("/")) {
                  fullScan = true;
               }

               if(this.scanFilePath.equals("/")) {
                  NotificationHelper.removePulseNotification(this.context, 11);
               }

               File scanFile = new File(this.scanFilePath);
               if(!TextUtils.isEmpty(this.scanFilePath) && scanFile.exists()) {
                  // A path that is one of the SD-card roots becomes the storage root and marks an
                  // SD scan. Any other path uses the external storage root.
                  if(!this.scanFilePath.equals("/sdcard") && !this.scanFilePath.equals("/mnt/extSdCard") && !this.scanFilePath.equals(this.externalStoragePath)) {
                     StorageScanner.setStorageRoot(this.externalStoragePath);
                  } else {
                     sdCardScan = true;
                     StorageScanner.setStorageRoot(this.scanFilePath);
                  }

                  this.fileCount = StorageScanner.scanPath(this.scanFilePath);
                  if(fullScan || sdCardScan) {
                     double batteryLevel = DeviceUtils.getBatteryLevel(this.context);
                     AppLog.logDebug((fullScan?"Starting full scan - ":"Starting SD card scan - ") + " Used data storage: " + getUsedDataStorage() + "MB, Used external storage: " + getUsedExternalStorage() + "MB, Battery level: " + batteryLevel);
                  }

                  this.filesScanned = 0;
                  this.filesRemoved = 0;
                  this.infectedCount = 0;
                  // Full and SD scans also scan installed apps and every APK path that
                  // StorageScanner found, with cancellation checked before each APK.
                  if(this.scanFilePath.equals("/") || sdCardScan) {
                     this.scanInstalledApps();
                     Iterator apkIterator = StorageScanner.getApkPaths().iterator();

                     while(apkIterator.hasNext()) {
                        String apkPath = (String)apkIterator.next();
                        if(this.cancelled) {
                           break;
                        }

                        this.scanApkFile(apkPath);
                     }
                  }

                  // A single .apk target that scanApkFile does not flag is recorded as spyware
                  // removed.
                  if(scanFile.isFile() && this.scanFilePath.toLowerCase().endsWith(".apk")) {
                     if(!this.scanApkFile(this.scanFilePath)) {
                        AppLog.logDebug("APK file " + this.scanFilePath + " is clean");
                        ThreatDatabase.markSpywareRemoved(this.context, this.scanFilePath);
                     } else {
                        AppLog.logDebug("APK file " + this.scanFilePath + " is infected");
                     }
                  }

                  if(!this.cancelled) {
                     this.finishScan();
                     if(scanFile.isFile()) {
                        // After the engine run, a single file with no infected entries is recorded
                        // as virus removed.
                        if(this.infectedFiles.isEmpty()) {
                           AppLog.logDebug("File " + this.scanFilePath + " is clean");
                           ThreatDatabase.markVirusRemoved(this.context, this.scanFilePath);
                        } else {
                           AppLog.logDebug("File " + this.scanFilePath + " is infected");
                        }
                     }
                  }
               } else {
                  AppLog.logError2("Input file for AV was not specified.");
                  // A missing path makes run skip the quarantine update later and report 0
                  // infected.
                  skipQuarantineUpdate = true;
               }
               break;
            case 14:
               if(TextUtils.isEmpty(this.scanAppPackage)) {
                  double batteryLevel = DeviceUtils.getBatteryLevel(this.context);
                  AppLog.logDebug("Starting app scan -  Used data storage: " + getUsedDataStorage() + "MB, Used external storage: " + getUsedExternalStorage() + "MB, Battery level: " + batteryLevel);
                  this.scanInstalledApps();
                  appScan = true;
               } else {
                  this.scanPackage(this.scanAppPackage);
               }

               // The fast-initial flag is one-shot. It drops the queued paths so the file engine
               // does not run, and clears itself so that the next app scan calls finishScan.
               if(PreferenceStore.isFastInitialMalwareScan()) {
                  AppLog.logError2("Fast initial, post-registration malware scan");
                  PreferenceStore.setFastInitialMalwareScan(false);
                  this.pendingScanList.clear();
               } else {
                  this.finishScan();
               }
               break;
            case 40:
               ThreatDatabase.validateVirusReport(this.context);
               NotificationHelper.sendDetectionsInfo(this.context);
               break;
            case 57:
               // Each recorded virus path is rescanned alone. A path that no longer shows up in
               // infectedFiles is marked removed. Clearing after each path leaves the reporting
               // block below nothing to report.
               Iterator virusIterator = ThreatDatabase.getVirusList(this.context).iterator();

               while(virusIterator.hasNext()) {
                  RuleRecord virusRecord = (RuleRecord)virusIterator.next();
                  this.scanFilePath = virusRecord.getMalwareId();
                  this.finishScan();
                  boolean stillInfected = false;
                  Iterator infectedIterator = this.infectedFiles.iterator();

                  while(infectedIterator.hasNext()) {
                     RuleRecord infectedRecord = (RuleRecord)infectedIterator.next();
                     if(this.scanFilePath.equals(infectedRecord.getMalwareId())) {
                        stillInfected = true;
                        break;
                     }
                  }

                  if(!stillInfected) {
                     ThreatDatabase.markVirusRemoved(this.context, this.scanFilePath);
                  }

                  this.infectedFiles.clear();
               }

               this.infectedFiles.clear();
               break;
            default:
               break;
            }

            // A non-empty scanAppPackage means this was a single-app job. That widens handling to
            // RemoteService and narrows which spyware records are examined.
            boolean singleApp = !TextUtils.isEmpty(this.scanAppPackage);

            if(this.infectedFiles.size() > 0) {
               // Infected files are stored, saved, and sent on to RemoteService with action 23.
               ThreatDatabase.addVirusDetections2(this.context, this.infectedFiles);
               DeviceUtils.saveVirusDetections(this.context, this.infectedFiles);
               Intent reportIntent = new Intent(this.context, RemoteService.class);
               reportIntent.setFlags(29);
               reportIntent.putExtra("action", 23);
               this.context.startService(reportIntent);
            }

            this.notifyListeners();
            this.appsInfected = 0;
            this.appsRemoved = 0;
            if(this.scanResults.size() > 0) {
               if(this.whitelist == null) {
                  Context ctx = this.context;
                  this.whitelist = ThreatDatabase.emptyList();
               }

               ThreatDatabase.addSpywareDetections(this.context, this.scanResults);
               // The report runs on a low-priority thread, but join() blocks run until it
               // finishes, so removal decisions come after the report.
               SoapClient soapClient = new SoapClient(this.context, 24);
               Thread reportThread = new Thread(soapClient);
               reportThread.setPriority(1);
               reportThread.start();
               reportThread.join();
               boolean autoRemove = PreferenceStore.isAutoMalware();
               Iterator resultIterator = this.scanResults.iterator();

               while(resultIterator.hasNext()) {
                  SpywareRecord record = (SpywareRecord)resultIterator.next();
                  this.notifyListeners();
                  double recordMalwareScore = record.getMalwareScore();
                  // as the spyware table and the detail screen read a record: its suspicious score
                  // field holds the blacklist score and its blacklist field the suspicious score
                  double recordBlackListScore = record.getSuspiciousScore();
                  double recordSuspiciousScore = record.getBlackListScore();
                  // As in scanManifest, the whitelist guards only the last term. A whitelisted
                  // package with a blacklist score of 1.0 is still handled.
                  if(recordMalwareScore >= 1.0D || recordBlackListScore >= 1.0D || recordSuspiciousScore >= 1.0D && !this.whitelist.contains(record.getPkgName())) {
                     CharSequence label;
                     // Records with getActive() equal to 3 use their package-name field as the
                     // label, and removal is never attempted for them.
                     if(record.getActive() == 3) {
                        label = record.getPkgName();
                     } else {
                        ApplicationInfo appInfo = this.packageManager.getApplicationInfo(record.getPkgName(), 128);
                        label = appInfo.loadLabel(this.packageManager);
                     }

                     // Blacklisted apps are removed regardless of the auto-remove preference. If
                     // removal fails during a single-app job, the app is handed to RemoteService
                     // with type 0.
                     if(recordBlackListScore >= 1.0D) {
                        ++this.appsInfected;
                        ActivityLog.logInfo(this.context.getString(R.string.vg_log_blacklist, label));
                        if(record.getActive() != 3) {
                           if(DeviceUtils.removeApp(record.getPkgName(), this.context)) {
                              ++this.appsRemoved;
                              ActivityLog.logAutoRemove(this.context.getString(R.string.vg_log_blacklist_removed, label));
                              NotificationHelper.addPulseNotification(this.context, 3, 0);
                           } else if(singleApp) {
                              this.startRemoteService(record.getPkgName(), 0);
                           }
                        }
                     } else if(!singleApp || PreferenceStore.isScanFile()) {
                        if(recordMalwareScore >= 1.0D) {
                           ActivityLog.logInfo(this.context.getString(R.string.vg_log_spyware, label));
                           if(TextUtils.isEmpty(record.getCertRule())) {
                              ++this.appsInfected;
                              if(record.getActive() != 3) {
                                 // Auto-removal needs the preference. If it is off or fails during
                                 // a single-app job, the app goes to RemoteService with type 1.
                                 if(autoRemove && DeviceUtils.removeApp(record.getPkgName(), this.context)) {
                                    ++this.appsRemoved;
                                    ActivityLog.logAutoRemove(this.context.getString(R.string.vg_log_spyware_removed, label));
                                    NotificationHelper.addPulseNotification(this.context, 3, 0);
                                 } else if(singleApp) {
                                    this.startRemoteService(record.getPkgName(), 1);
                                 }
                              }
                           } else {
                              ActivityLog.logInfo(this.context.getString(R.string.vg_log_whitelist, label));
                           }
                        } else if(recordSuspiciousScore >= 1.0D) {
                           ActivityLog.logInfo(this.context.getString(R.string.vg_log_suspicious, label));
                        }
                     }
                  }
               }
            }

            if(skipQuarantineUpdate) {
               this.infectedCount = 0;
               AppLog.logDebug("Skip quarantine database update.");
            } else {
               AppLog.logDebug("Start updating quarantine database.");
               ThreatDatabase.validateVirusReport(this.context);
               this.notifyListeners();
               ThreatDatabase.updateInstalledSpywareState(this.context);
               // The final infected count comes from the database total, replacing the file count
               // from finishScan.
               this.infectedCount = ThreatDatabase.getVirusCount(this.context);
               AppLog.logDebug("Update quarantine database finished.");
            }

            // The summary message includes the removed count only when at least one app was
            // removed.
            if(this.appsRemoved > 0) {
               ActivityLog.logInfo(this.context.getString(R.string.vg_scanapp_finish2, new Object[]{Integer.valueOf(this.appsScanned), Integer.valueOf(this.appsInfected), Integer.valueOf(this.appsRemoved)}));
            } else {
               ActivityLog.logInfo(this.context.getString(R.string.vg_scanapp_finish, new Object[]{Integer.valueOf(this.appsScanned), Integer.valueOf(this.appsInfected)}));
            }

            this.notifyListeners();
            if(!this.cancelled) {
               // A full "/" scan resets the periodic timer, restarts the scan timer through
               // RemoteService, and stamps all three dates. SD-root scans stamp the SD and malware
               // dates. An all-apps scan stamps only the malware date.
               this.scanStatus = -559038734;
               long completedTime = System.currentTimeMillis();
               if(ScanLog.getSkippedFiles() > 0) {
                  NotificationHelper.addPulseNotification(this.context, 14, 0);
               }

               if(this.actionFlag == 1) {
                  if(this.scanFilePath.equals("/")) {
                     AppLog.logDebug("ACTION_VIRUS_SCAN completed for toscanfile=" + this.scanFilePath);
                     PreferenceStore.setPeriodicScanTimer(completedTime);
                     NotificationHelper.removePulseNotification(this.context, 11);
                     Intent timerIntent = new Intent(this.context, RemoteService.class);
                     timerIntent.setFlags(32);
                     timerIntent.putExtra("updateTimer", false);
                     timerIntent.putExtra("gpsTimer", false);
                     timerIntent.putExtra("scanTimer", true);
                     timerIntent.putExtra("malwareTimer", false);
                     this.context.startService(timerIntent);
                     PreferenceStore.setLastScanDate(completedTime);
                     PreferenceStore.setLastSdScanDate(completedTime);
                     PreferenceStore.setLastMalwareDate(completedTime);
                  }

                  if(this.scanFilePath.equals("/sdcard") || this.scanFilePath.equals("/mnt/extSdCard") || this.scanFilePath.equals(this.externalStoragePath)) {
                     PreferenceStore.setLastSdScanDate(completedTime);
                     PreferenceStore.setLastMalwareDate(completedTime);
                  }
               } else if(this.actionFlag == 14 && TextUtils.isEmpty(this.scanAppPackage)) {
                  AppLog.logDebug("ACTION_MALWARE_SCAN completed for all apps");
                  PreferenceStore.setLastMalwareDate(completedTime);
               }
            } else {
               this.scanStatus = -559038733;
            }
         } catch (Exception ex) {
            // Any exception ends the job with the cancelled status value, the same one a user
            // cancel produces.
            AppLog.logErrorWithThrowable("Exception", ex);
            this.scanStatus = -559038733;
         } finally {
            // Cleanup always closes the logs, releases the wake lock and posts a final snapshot.
            // It then empties listeners, so this instance notifies no one afterwards unless a
            // Handler is added again.
            try {
               ActivityLog.closeStreams();
            } catch (IOException ex) {
               AppLog.logDebug("Unable to close SmobileLog, " + ex);
            }

            this.wakeLock.release();
            // Detection info is sent and notification 1 removed when logging is on or ScanManager
            // reports it is not running.
            if(this.loggingEnabled || !ScanManager.isRunning()) {
               NotificationHelper.sendDetectionsInfo(this.context);
               NotificationHelper.removePulseNotification(this.context, 1);
            }

            this.notifyListeners();
            synchronized(LISTENERS_LOCK) {
               this.listeners.clear();
            }

            AppLog.logDebug("run - Scan Finished.");
         }

         String scanName = null;
         if(fullScan) {
            // A full scan records compliance item 6 with a time in seconds. SD and app scans
            // schedule a report for 120000 ms, which is two minutes.
            PreferenceStore.setComplianceValue(6, (int)(System.currentTimeMillis() / 1000L), true);
            scanName = "Full";
         } else if(sdCardScan) {
            ReportTimer.scheduleReport(this.context, 120000L);
            scanName = "SD Card";
         } else if(appScan) {
            ReportTimer.scheduleReport(this.context, 120000L);
            scanName = "App";
         }

         if(scanName != null) {
            long endTime = System.currentTimeMillis();
            // The duration uses integer division, so 125400 ms is printed as 125 secs.
            AppLog.logDebug(scanName + " scan ended - Duration: " + (endTime - scanStartTime) / 1000L + " secs, scanned: " + this.scannedSize + " MB, File Count: " + this.fileCount + ", App count: " + this.totalAppCount + ", Scanned app count: " + this.appCount + ", Battery level: " + DeviceUtils.getBatteryLevel(this.context));
            ScanLog.appendErrorLog("Battery level at the end: " + DeviceUtils.getBatteryLevel(this.context));
         }

         // Clearing the path means a later run of this instance with actionFlag 1 becomes a full
         // "/" scan unless a path is set again.
         this.scanFilePath = null;
      }
   }
}
