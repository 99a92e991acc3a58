/*
 * Loads localized message strings into the public String fields of one instance per language and
 * serves them by key. getInstance takes the current thread's language from LanguageUtil,
 * defaulting to English, and caches each built instance in a shared map; the first load per
 * language reads a UTF-8 properties file and copies each entry whose key equals a field name into
 * that field by reflection. getMessage returns a field's value by name.
 */
package com.jf.serialscreen.service.lang;

import com.jf.serialscreen.core.lang.LanguageUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 多语言工具类
 */
public class Language {
    private static Logger logger = LoggerFactory.getLogger(Language.class);
    /**
     * Keyed by the requested language code, not the file actually loaded; it is only touched
     * inside the synchronized getInstance.
     */
    private static Map<String, Language> languageMap = new HashMap<>();

    /**
     * Field names double as property keys and message keys, so renaming one breaks the lookup
     * unless the properties files change too.
     */
    public String ProjectFileNotExist;
    public String LocaleMessageError;
    public String NameNotEmpty;
    public String NameTooLong;
    public String ProjectPathBlank;
    public String HttpNotFindProject;
    public String SourceNullFile;
    public String UploadedPackageSuccess;
    public String Network;
    public String UploadedPackageFailed;
    public String UnsupportedFeature;
    public String BadRequest;
    public String AccountNotBound;
    public String DeviceNotBound;
    public String DeviceOffline;
    public String NetworkCode;
    public String CancelledDownloadProjectSource;
    public String NoDownloadProjectSource;
    public String DownloadProjectSourceFailed;
    public String DownloadNetworkUnreachable;
    public String DownloadProjectFull;
    public String ConnectionReset;
    public String NoAccess;
    public String FileError;
    public String FileExists;
    public String ProjectNameDuplication;
    public String FileInFile;
    public String AuthDayLimit;
    public String DownloadError;
    public String FilePathExist;

    public String SyntaxError;

    public String UserInterface;

    public String VersionIncompatible;

    public String HigherVersionIncompatible;

    public String ConversionError;

    public String ExportProjectError;

    public String ProjectNotExist;

    public String ProjectExceedsLimit;

    public String CustomModuleInvalid;

    public String CustomModuleExist;

    public String CustomModuleDuplicateName;

    public String InitProgramFailed;

    public String ExecFunction;

    public String ExecFunctionIndex;

    public String ExecFunctionSuccess;

    public String ExecFunctionFailure;

    public String StackOverflowError;

    public String CustomModuleCorrupted;

    public String CustomModuleConversionError;

    public String CustomModuleVersionIncompatible;

    public String CustomModuleHigherVersionIncompatible;

    public String IncorrectHex;

    public String InvalidNo;

    public String NotOpen;

    public String ParameterString;

    public String InvalidParameter;

    public String CurrentProjectExisted;

    public String OperationFailure;

    public static synchronized Language getInstance(){
        //获取当前执行的线程中的语言
        String lang = LanguageUtil.getLanguage();
        if (StringUtils.isBlank(lang)){
            //没有语言时默认使用英文
            lang = "en";
        }
        // A cached instance is reused, so a language's file is read at most once after a
        // successful load.
        if(languageMap.containsKey(lang)){
            return languageMap.get(lang);
        }

        Language language = new Language();

        Properties properties = new Properties();
        InputStream in = Language.class.getResourceAsStream("/lang/Screen_" + lang + ".properties");
        // A missing file, e.g. Screen_fr.properties, falls back to English, and that English
        // instance is then cached under "fr".
        if (in == null) {
            //没有该语言的文件时使用英文
            in = Language.class.getResourceAsStream("/lang/Screen_en.properties");
        }

        try {
            InputStreamReader reader = new InputStreamReader(in, StandardCharsets.UTF_8);
            properties.load(reader);
            reader.close();
            // getFields returns only public fields, so the private logger and cache are never
            // touched; a field with no matching property stays null.
            Field[] fields = Language.class.getFields();
            for (Field field : fields) {
                String name = field.getName();
                if (properties.containsKey(name)) {
                    field.set(language, properties.getProperty(name));
                }
            }
            // Caching only after a full load means a failed load is retried on the next call,
            // while this call still returns the partly filled instance.
            languageMap.put(lang, language);
        } catch (IOException | IllegalAccessException e) {
            logger.error("Loading languages failed", e);
        }

        return language;
    }
    public String getMessage(String key) {
        try {
            // Strips one pair of braces, so "{NameNotEmpty}" and "NameNotEmpty" resolve to the
            // same field.
            if (key.startsWith("{") && key.endsWith("}")) {
                key = key.substring(1, key.length() - 1);
            }
            Field field = getClass().getField(key);
            return (String)field.get(this);
        }catch (Exception e) {
            // Any lookup failure, such as an unknown name, a null key or "{}" becoming an empty
            // name, falls back to LocaleMessageError, itself null if the file lacks that key.
            return this.LocaleMessageError;
        }
    }
}
