package com.calbetra.logger.Model;

import com.calbetra.logger.Business.Logger;

import java.io.File;
import java.io.Serializable;

/**
 * Serializable so the whole config can travel as an intent extra to the crash service. The static
 * field is not serialized, only the instance fields.
 */
public class LoggerConfig implements Serializable {
    /**
     * One process-wide instance. setManager replaces it wholesale.
     */
    private static LoggerConfig instance;
    private String appName;
    // Path for the folder where log file is to be saved...
    private String logFolderPath = "";
    // Email Id which is used as a sender...
    private String senderUserName = "";
    // Email id password which is used as a sender...
    private String senderPassword = "";
    // Email id or multiple Email id array's which are used as a receiver...
    private String[] receiverEmail = new String[]{""};
    // Email id which is used as a blind carbon copy receiver...
    private String bccEmail = "";
    // Email id which is used as a backup receiver...
    private String receiverEmailBackup = "";
    /**
     * Host and ports are set only by setDetailedLoggerConfig. With setLoggerConfig they stay "".
     */
    private String host = "";
    private String smtpPort = "";
    private String socketFactoryPort = "";

    /**
     * Constructor
     */
    private LoggerConfig() {
    }

    /**
     * To get instance object of LoggerConfig.
     *
     * @return LoggerConfig
     */
    public static LoggerConfig getInstance() {
        // if instance is null then create new object of LoggerConfig..
        // or return it...
        if (instance == null)
            instance = new LoggerConfig();
        return instance;
    }

    /**
     * Passing null makes the next getInstance() create a fresh, empty config.
     */
    public static void setManager(LoggerConfig instance) {
        LoggerConfig.instance = instance;
    }

    /**
     * Despite its name, this assigns the singleton exactly like setManager and returns nothing.
     */
    public static void getManager(LoggerConfig instance) {
        LoggerConfig.instance = instance;
    }

    /**
     * To set the Email configuration details.
     *
     * @param logFolderPath  Path for the folder where log file is to be saved...
     * @param senderUserName Email address which is used as a sender...
     * @param senderPassword Password for the Email address which is used as a sender...
     * @param receiverEmail  Email address which is used as a receiver...
     * @param appName        App name as required
     */
    public LoggerConfig setLoggerConfig(String logFolderPath, String senderUserName, String senderPassword, String receiverEmail, String appName) {
        // A single address is wrapped in a one-element array.
        return setLoggerConfig(logFolderPath, senderUserName, senderPassword, new String[]{receiverEmail}, appName);
    }

    /**
     * To set the Email configuration details.
     *
     * @param logFolderPath    Path for the folder where log file is to be saved...
     * @param senderUserName   Email address which is used as a sender...
     * @param senderPassword   Password for the Email address which is used as a sender...
     * @param receiverEmail    Email address or multiple Email address which are used as a receiver...
     * @param appName          App name as required
     * @return LoggerConfig
     */
    public LoggerConfig setLoggerConfig(String logFolderPath, String senderUserName, String senderPassword, String[] receiverEmail, String appName) {
        // Fields are written on this object, and this object is returned.
        this.senderUserName = senderUserName;
        this.senderPassword = senderPassword;
        this.receiverEmail = receiverEmail;
        this.logFolderPath = logFolderPath;
        this.appName = appName;

        //check folderpath present ?
        File folderPath = new File(logFolderPath);
        // The result of mkdirs is not checked, so logging starts even if the folder could not be
        // created.
        if (!folderPath.exists()) {
            //No.... -- Create folder if not exists.
            folderPath.mkdirs();
        }
        // Logging starts only after logFolderPath is set, because the log file path derives from
        // it.
        Logger.getInstance().start(getLogFilePath());
        return this;
    }


    /**
     * To set the Email configuration details with host, smtp port and socket factory details.
     *
     * @param logFolderPath      Path for the folder where log file is to be saved...
     * @param senderUserName     Email address which is used as a sender...
     * @param senderPassword     Password for the Email address which is used as a sender...
     * @param receiverEmail      Email address or multiple Email address which are used as a receiver...
     * @param appName            App name as required
     * @param host               Host
     * @param smtpPort           smtp port
     * @param socketFactoryPort  Socket factory port
     * @return LoggerConfig
     */
    public LoggerConfig setDetailedLoggerConfig(String logFolderPath, String senderUserName, String senderPassword, String[] receiverEmail, String appName, String host, String smtpPort, String socketFactoryPort) {
        this.senderUserName = senderUserName;
        this.senderPassword = senderPassword;
        this.receiverEmail = receiverEmail;
        this.logFolderPath = logFolderPath;
        this.appName = appName;
        this.host = host;
        this.smtpPort = smtpPort;
        this.socketFactoryPort = socketFactoryPort;

        //check folderpath present ?
        File folderPath = new File(logFolderPath);
        if (!folderPath.exists()) {
            //No.... -- Create folder if not exists.
            folderPath.mkdirs();
        }
        Logger.getInstance().start(getLogFilePath());
        return this;
    }
    public String getSenderUserName() {
        return senderUserName;
    }

    public String getAppName() {
        return appName;
    }

    public String getSenderPassword() {
        return senderPassword;
    }


    /**
     * Never assigned in this class, so it stays "".
     */
    public String getReceiverEmailBackup() {
        return receiverEmailBackup;
    }


    public String[] getReceiverEmail() {
        return receiverEmail;
    }

    /**
     * To get the zip file path along with the folder path.
     *
     * @return String
     */
    public String getLogZipFilePath() {
        // Plain concatenation, so logFolderPath must end with a separator. "/sdcard/logs/" gives
        // "/sdcard/logs/send.zip", while "/sdcard/logs" gives "/sdcard/logssend.zip".
        return logFolderPath + "send.zip";
    }

    /**
     * To get the log file path along with the folder path.
     *
     * @return String
     */
    public String getLogFilePath() {
        // Same concatenation rule: "/sdcard/logs/" gives "/sdcard/logs/Log.log".
        return logFolderPath + "Log.log";
    }

    public String getSmtpPort() {
        return smtpPort;
    }

    public String getSocketFactoryPort() {
        return socketFactoryPort;
    }

    public String getHost() {
        return host;
    }

    public String getLogTempFilePath() {
        // Same concatenation rule, giving a "TempLog.log" file beside Log.log.
        return logFolderPath +  "TempLog.log";
    }

    /**
     * Never assigned in this class, so it stays "".
     */
    public String getBccEmail() {
        return bccEmail;
    }

}
