/*
 * Builds a service's startup configuration and rewrites its command-line arguments. loadConfig
 * reads the env, isolation path, config-server URL and policy from the arguments. It then merges
 * YAML from the bundled application.yml, local files and the config server into one nested map,
 * with later sources overriding earlier ones key by key. It copies the service's own consume entry
 * into mq.consume, writes the merged map to a read-only file, and returns arguments that point
 * Spring at that file and add its profile. The dotted-key helpers walk the nested maps that YAML
 * loading produces.
 */
package com.nd.sdp.im.common.component;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.management.ManagementFactory;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;

@SuppressWarnings("unchecked")
public class ConfigLoader {
    /**
     * Accepted values of --sdp.im.env; loadConfig stops with an exception on any other value.
     */
    public static final String ENV_DEV = "develop";
    public static final String ENV_QA = "qa";
    public static final String ENV_PRESSURE="pressure";
    public static final String ENV_PRERELEASE = "prerelease";
    public static final String ENV_RELEASEB = "releaseb";
    public static final String ENV_RELEASEA = "release";
    private static final Logger log = LoggerFactory.getLogger("ConfigLoader");

    /**
     * Canonical path of the working directory, or "./" when it cannot be resolved; the generated
     * file is placed there.
     */
    public static String getRuntimePath() {
        File directory = new File(".");
        try {
            return directory.getCanonicalPath();
        }catch(Exception exp) {
            return "./";
        }
    }

    // 加载配置文件
    public static String[] loadConfig(String[] args, String svcType, HashMap<String, String> outMap) throws Exception {
        // On common JVMs the runtime name has the form pid@host, so the part before @ is the
        // process id.
        String name = ManagementFactory.getRuntimeMXBean().getName();
        String pid = name.split("@")[0];

        String appPath = getRuntimePath();

        log.warn("appPath[{}] realPath[{}] projectPath[{}] pid[{}]", appPath, pid);

        // Collects the arguments handed back to the caller, in their original order, with at most
        // two of them rewritten and up to two appended.
        List<String> argsList = new LinkedList<String>();

        // 默认的 config_server 地址
        String keeperUrl = "http://config-keeper.example/config/";
        // 服务器管理后台生成的配置文件
        String profile = "auto_generated";
        // 本地生成的自动从服务器上获取下来的配置文件
        String replaceCfgName = appPath + "/" + "application-" + profile + ".yml";

        // Set when the caller already passed a profile list, so the generated profile is appended
        // to that list instead of being added as a new argument.
        boolean bhaveprofile = false;
        // Whichever branch runs, this ends as the generated file's path; it stays null only until
        // the loop finishes.
        String cfgName = null;

        // 要加载的环境
        String env = null;
        // 隔离环境
        String isolation = "";

        // Comma-separated paths taken from --spring.config.location, read later as local sources
        // when the policy allows.
        String localConfigFiles = "";

        //parse config policy
        int configPolicy = parseConfigPolicy(args);
        log.warn("configPolicy = {}", configPolicy);

        // 解析参数, 并保存在 argsList 中
        for(String arg : args)
        {
            // Only arguments with exactly one = are examined; a value that itself contains =
            // passes through unchanged. Example: --sdp.im.env=qa splits into two parts and sets
            // env to qa.
            String[] kv = arg.split("=");
            boolean replaced = false;

            if(2 == kv.length)
            {
                // 配置服务器地址
                if(kv[0].equals("--sdp.im.keeper.url"))
                {
                    keeperUrl = kv[1];
                }
                // 隔离环境
                else if(kv[0].equals("--sdp.im.isolation"))
                {
                    // The trailing slash turns the isolation into a path segment: with isolation x
                    // and env qa, the env URL becomes the server URL followed by x/env/qa.
                    isolation = kv[1] + "/";
                }
                // 要加载的环境
                else if(kv[0].equals("--sdp.im.env"))
                {
                    env = kv[1];
                }
                // 配置文件位置
                else if(kv[0].equals("--spring.config.location"))
                {
                    // The caller's files become config sources, and Spring is pointed at the
                    // generated file instead.
                    localConfigFiles = kv[1];
                    kv[1] = replaceCfgName;
                    cfgName = replaceCfgName;
                    arg = kv[0] + "=" + kv[1];
                    argsList.add(arg);
                    replaced = true;
                }
                else if(kv[0].equals("--spring.profiles.active"))
                {
                    // Example: --spring.profiles.active=dev becomes
                    // --spring.profiles.active=dev,auto_generated.
                    kv[1] += ("," + profile);
                    arg = kv[0] + "=" + kv[1];
                    argsList.add(arg);
                    replaced = true;
                    bhaveprofile = true;
                }
            }

            // Every argument not rewritten above passes through as given, including the three
            // read-only options for URL, isolation and env.
            if(!replaced)
                argsList.add(arg);
        }

        // Spring must load the generated file, so its location is added when the caller gave none.
        if(null == cfgName) {
            cfgName = replaceCfgName;
            argsList.add("--spring.config.location=" + cfgName);
        }

        if(!bhaveprofile) {
            argsList.add("--spring.profiles.active=" + profile);
        }

        // Joined after the loop, so the isolation follows the server URL whatever order the two
        // options came in.
        keeperUrl += isolation;
        log.warn("keeperurl:{}", keeperUrl);
        // 根据 svctype 获取处理的mq

        String mqconsume = getMqConsume(svcType);

        Set<String> envs = new HashSet<String>();
        //环境合法性检测
        String[] allenvs = {ENV_DEV, ENV_PRERELEASE, ENV_PRESSURE, ENV_QA, ENV_RELEASEA, ENV_RELEASEB};
        for(String str : allenvs)
        {
            envs.add(str);
        }

        // A missing or unknown env stops startup before any config is read; unknown service types
        // were already rejected by getMqConsume.
        if(null == env || !envs.contains(env))
        {
            throw new Exception("unkown env");
        }

        // SafeConstructor limits loading to standard YAML types, and SnakeYAML builds mappings as
        // LinkedHashMap, which passes the HashMap checks used below.
        Yaml yaml = new Yaml(new SafeConstructor());

        // Local sources are merged first, so remote values override them key by key under the
        // combine policy.
        if (needLocalConfig(configPolicy))
        {
            //read config from local application.yml
            readLocalConfig(outMap, yaml);

            //read config from local config file
            if(!localConfigFiles.isEmpty()) {
                // Paths are read in the order given, so a later file overrides an earlier one.
                for(String s : localConfigFiles.split(","))
                    readLocalFileConfig(outMap, yaml, s);
            }
        }


        if (needRemoteConfig(configPolicy)) {

            // 从 config_server 获取配置
            CloseableHttpClient httpClient = HttpClients.createDefault();

            // The file written by an earlier run serves as a cache when the server gives no
            // config.
            File file = new File(cfgName);

            // Example: with env qa, the URL is the server URL followed by env/qa.
            String commonUrl = keeperUrl + "env/" + env;
            String commonCfg = getConfigFromKeeper(commonUrl, httpClient);

            // Without the env-wide config, the cached file stands in for every remote source, and
            // the two service-type lookups are skipped.
            if(null == commonCfg) {
                // get config error if local cache not exist , throw
                if (!file.exists()) {
                    // The client is closed here because the close after this block is not reached
                    // when the method throws.
                    httpClient.close();
                    throw new Exception("get config error");
                }

                log.error("get config error , use local cached configfile {}", cfgName);

                // 读取本地缓存
                readLocalFileConfig(outMap, yaml, cfgName);
            }
            else {
                // Merge order is env-wide, then service-type common, then service-type for this
                // env, each overriding the one before.
                combineProperty(outMap, (HashMap) yaml.load(commonCfg));

                {
                    // Example: svcType access gives the server URL followed by
                    // svctype/access/env/common.
                    String svcCommonUrl = keeperUrl + "svctype/" + svcType + "/env/common";
                    String svcCommonCfg = getConfigFromKeeper(svcCommonUrl, httpClient);
                    if (null == svcCommonCfg) {
                        // A missing service-type common config is only logged, and startup goes on
                        // with what has been merged so far.
                        log.warn("svctype {} common config not found", svcType, env);
                    } else {
                        combineProperty(outMap, (HashMap) yaml.load(svcCommonCfg));
                    }
                }

                {
                    String svcCfgUrl = keeperUrl + "svctype/" + svcType + "/env/" + env;
                    String svcCfg = getConfigFromKeeper(svcCfgUrl, httpClient);
                    if (null == svcCfg) {
                        // Only access treats its env config as mandatory: it reads the cached file
                        // instead, and fails only when no cached file exists either.
                        if(svcType.equals("access")) {
                            if (!file.exists()) {
                                httpClient.close();
                                throw new Exception("get access config error");
                            }
                            log.error("get access config error , use local cached configfile {}", cfgName);
                            readLocalFileConfig(outMap, yaml, cfgName);
                        }
                        else
                            log.warn("svctype {} env {} config not found", svcType, env);
                    } else {
                        combineProperty(outMap, (HashMap) yaml.load(svcCfg));
                    }
                }
            }
            httpClient.close();
        }
        // 设置消费的mq
        String consumeVal = getProperty(outMap, mqconsume);
        // mq.consume receives the string at the service's own key, or null when that key is absent
        // or not a string. It is written only when an mq map already exists, and the returned flag
        // is not checked.
        setProperty(outMap, "mq.consume", consumeVal);

        // 生成 yml 文件

        String stryaml = dumpYamlAsString(outMap, new StringBuffer());
        // The same path that the rewritten arguments point Spring at.
        File file = new File(cfgName);

        // The previous run left this file read-only, so it is deleted and recreated instead of
        // being overwritten in place.
        if (!file.exists())
            file.createNewFile();
        else {
            file.delete();
            file.createNewFile();
        }

        FileOutputStream out = new FileOutputStream(file);
        // getBytes encodes with the platform's default charset.
        out.write(stryaml.getBytes());

        // 设置为只读
        file.setWritable(false);

        out.close();

        log.warn("old args {}", (Object[]) args);
        log.warn("new args {}", argsList);

        // Example: the single argument --sdp.im.env=qa comes back as three: --sdp.im.env=qa,
        // --spring.config.location=<working dir>/application-auto_generated.yml and
        // --spring.profiles.active=auto_generated.
        return argsList.toArray(new String[argsList.size()]);
    }

    /**
     * Starts at the top level, with no root section and no list marker.
     */
    private static String dumpYamlAsString(HashMap outMap, StringBuffer outYaml)
    {
        return dumpYamlAsString(outMap, outYaml, 0, "", "");
    }

    /**
     * A YAML writer with four spaces of indent per level. Under the mq and redis roots, a string
     * with spaces such as "a b" is written as one word per indented line, and a YAML reader folds
     * those lines back into "a b". Other strings are written single-quoted.
     */
    private static String dumpYamlAsString(HashMap outMap, StringBuffer outYaml, int level, String root, String arrayPrefix)
    {
        // Four spaces per nesting level, so level 2 gives eight spaces.
        StringBuffer spacessPre = new StringBuffer();

        for(int i = 0; i < level; i++)
            spacessPre.append("    ");

        for(Object entryT : outMap.entrySet())
        {
            StringBuffer spacess = new StringBuffer();
            spacess.append(spacessPre);
            spacess.append(arrayPrefix);
            // arrayPrefix is the list marker "- " for a list item's first key; after that key it
            // becomes two spaces, so the item's later keys line up beneath the first one.
            arrayPrefix = arrayPrefix.replaceAll("-", " ");

            Map.Entry<Object, Object> entry = (Map.Entry<Object, Object>)entryT;

            if(entry.getValue() instanceof String)
            {
                if (root.equals("mq") || root.equals("redis"))
                {
                    String val  = (String)entry.getValue();
                    outYaml.append(spacess).append(entry.getKey()).append(":");
                    String[] strs = val.split(" ");
                    // A value with no space, including the empty string, stays on the key's line
                    // and is quoted.
                    if(strs.length > 1)
                    {
                        for(String str : strs)
                        {
                            outYaml.append("\n").append(spacess).append("    ").append(str);
                        }

                        outYaml.append("\n");
                    }
                    else
                    {
                        outYaml.append(" ").append(quoted(val)).append("\n");
                    }
                }
                else
                {
                    outYaml.append(spacess).append(entry.getKey()).append(": ").append(quoted((String)entry.getValue())).append("\n");
                }
            }
            else if(entry.getValue() instanceof HashMap)
            {
                StringBuffer valueYaml = new StringBuffer();
                // The root stays the top-level key all the way down, so maps nested at any depth
                // under mq or redis still count, while list items start over with no root.
                String hashRoot = root;
                if(hashRoot.isEmpty())
                    hashRoot = (String)entry.getKey();
                dumpYamlAsString((HashMap)entry.getValue(), valueYaml, level + 1, hashRoot, arrayPrefix);
                // The nested block follows its key; the extra newline leaves a blank line after
                // each map, which YAML ignores.
                outYaml.append(spacess).append(entry.getKey()).append(":").append("\n")
                        .append(valueYaml).append("\n");
            }
            else if(entry.getValue() instanceof List) {
                outYaml.append(spacess).append(entry.getKey()).append(":").append("\n");
                for(Object obj : (List)entry.getValue())
                {
                    // Only map items are written; any other list item, such as a plain string, is
                    // logged and left out of the file.
                    if(obj instanceof HashMap) {
                        StringBuffer valueYaml = new StringBuffer();
                        // Each map item is written one level deeper, with its first key marked by
                        // "- ".
                        dumpYamlAsString((HashMap) obj, valueYaml, level + 1, "", "- ");
                        outYaml.append(valueYaml);
                    }
                    else
                    {
                        log.error("got unsupport yaml format {} in list", obj.getClass().getName());
                    }
                }
            }
            else
                outYaml.append(spacess).append(entry.getKey()).append(": ").append(entry.getValue()).append("\n");
        }


        // Returns this call's whole buffer; recursive calls fill fresh buffers that the caller
        // appends.
        return outYaml.toString();
    }

    /**
     * A single-quoted YAML scalar reads back as the same one-line string, such as "a #b",
     * "x: y", "*z" or "".
     */
    private static String quoted(String val)
    {
        // Example: it's becomes 'it''s', since a doubled quote stands for one quote inside single
        // quotes.
        return "'" + val.replace("'", "''") + "'";
    }

    private static void readLocalFileConfig(HashMap<String, String> outMap, Yaml yaml, String s) {
        // A missing or unreadable file is logged and skipped, so one bad path does not stop
        // startup; the file is closed either way.
        try (InputStream inLocal = new FileInputStream(s)) {

            if (inLocal != null) {
                log.warn("local config file {} exist", s);
                combineProperty(outMap, (HashMap) yaml.load(inLocal));
            } else {
                log.error("local config file {} not exist", s);
            }
        }
        catch (Exception e) {
            // A missing file throws from the FileInputStream constructor and is reported here, and
            // so is a YAML parse error.
            log.error("local config file {} exception {}", s, ExceptionUtils.getFullStackTrace(e));
        }
    }

    /**
     * Maps a service type to the dotted key holding its consume setting, for example disp to
     * mq.dispatch_consume; any other type stops startup.
     */
    private static String getMqConsume(String svcType) throws Exception {
        String mqconsume;
        switch (svcType) {
            case "access":
                mqconsume = "mq.access_consume";
                break;
            case "apns":
                mqconsume = "mq.apns_consume";
                break;
            case "disp":
                mqconsume = "mq.dispatch_consume";
                break;
            case "pst":
                mqconsume = "mq.pst_consume";
                break;
            case "statistics":
                mqconsume = "mq.statistics_consume";
                break;
            case "sync":
                mqconsume = "mq.sync_consume";
                break;
            case "roam":
                mqconsume = "mq.roam_consume";
                break;
            default:
                throw new Exception("unkown svctype");
        }
        return mqconsume;
    }

    // 配置策略: 1 = local, 2 = remote, 3 = combine
    private static int parseConfigPolicy(String[] args) {
        // Remote is the default when no policy option is given, and an unrecognised value also
        // gives remote; when the option repeats, the last one wins.
        int configPolicy = 2;
        for(String arg : args)
        {
            String[] kv = arg.split("=");
            if(2 == kv.length)
            {
                // 获取配置策略
                if(kv[0].equals("--sdp.im.config.policy"))
                {
                    if(kv[1].equals("combine"))
                        configPolicy = 3;
                    else if(kv[1].equals("local"))
                        configPolicy = 1;
                    else
                        configPolicy = 2;
                }

            }
        }
        return configPolicy;
    }

    /**
     * True for the remote and combine policies, which fetch from the config server.
     */
    private static boolean needRemoteConfig(int configPolicy) {
        return configPolicy == 3 ||  configPolicy == 2;
    }

    private static void readLocalConfig(HashMap<String, String> outMap, Yaml yaml) throws IOException {
        // Looks up application.yml at the classpath root; it is closed only when it was found.
        InputStream inLocal = ConfigLoader.class.getResourceAsStream("/application.yml");
        if (inLocal != null) {
            log.warn("local application.yml found");
            combineProperty(outMap, (HashMap) yaml.load(inLocal));
            inLocal.close();
        } else {
            log.warn("local application.yml not found");
        }
    }

    /**
     * True for the local and combine policies, which read the bundled file and the caller's files.
     */
    private static boolean needLocalConfig(int configPolicy) {
        return configPolicy == 1 || configPolicy == 3;
    }

    /**
     * A transport error gives null, and so do a status other than 200 and a body starting with
     * "KEEPER/". Callers treat all three as config not found.
     */
    private static String getConfigFromKeeper(String url, CloseableHttpClient httpClient) throws Exception {
        log.warn("get config from keeper , url : {}", url);

        HttpGet getCommon = new HttpGet(url);
        String commonCfg;
        try {
            CloseableHttpResponse responseCommon = httpClient.execute(getCommon);
            // The body is read into a string before the response is closed, and the status is
            // checked afterwards, so an error page never reaches the caller.
            commonCfg = EntityUtils.toString(responseCommon.getEntity());
            responseCommon.close();
            // An error page is no config.
            if (responseCommon.getStatusLine().getStatusCode() != 200)
                return null;
        }catch(Exception e) {
            return null;
        }

        if(commonCfg.startsWith("KEEPER/"))
            return null;

        return commonCfg;
    }

    // 通过 . 作为分割符得到 key 对应的 value
    public static String getProperty(HashMap kv, String key)
    {
        // Example: "mq.access_consume" splits into mq and access_consume; every part except the
        // last must name a nested map.
        String[] keys = key.split("\\.");

        // split drops trailing empty strings, so the array is empty only for a key made of dots
        // alone, such as "..".
        if(keys.length == 0)
            return null;
        int i;
        for(i = 0; i < keys.length - 1; i++)
        {
            Object obj = kv.get(keys[i]);
            if(!(obj instanceof HashMap))
                return null;
            kv = (HashMap)obj;
        }

        Object ret = kv.get(keys[keys.length - 1]);
        // A leaf that is a number, list or map gives null, and so does a missing leaf.
        if(ret instanceof String)
            return (String)ret;
        return null;
    }

    // 通过 . 作为分割符进行设置
    public static boolean setProperty(HashMap kv, String key, String val)
    {
        String[] keys = key.split("\\.");

        if(keys.length == 0)
            return false;

        int i;
        for(i = 0; i < keys.length - 1; i++)
        {
            Object obj = kv.get(keys[i]);
            // Missing parents are not created: setting a.b when a is absent or not a map changes
            // nothing and returns false.
            if(!(obj instanceof HashMap))
                return false;
            kv = (HashMap)obj;
        }

        // Overwrites any value already at the leaf, whatever its type.
        kv.put(keys[keys.length - 1], val);
        return true;
    }

    // 对 src 进行合并
    public static void combineProperty(HashMap src, HashMap combine)
    {
        // Maps present on both sides merge key by key; any other value from combine replaces the
        // one in src, so lists are replaced whole. Example: {mq: {a: 1, b: 2}} merged with {mq:
        // {b: 3}} gives {mq: {a: 1, b: 3}}.
        for(Object entryT : combine.entrySet())
        {
            Map.Entry<Object, Object> entry = (Map.Entry<Object, Object>)entryT;

            Object obj = src.get(entry.getKey());
            if(obj instanceof HashMap && entry.getValue() instanceof HashMap)
                combineProperty((HashMap)obj, (HashMap)entry.getValue());
            else
                src.put(entry.getKey(), entry.getValue());
        }
    }
}
