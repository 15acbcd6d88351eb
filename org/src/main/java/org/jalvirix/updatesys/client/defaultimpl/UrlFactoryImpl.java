/*
 * Builds request URLs for the update client's data exchanges. createUrl either takes an exchange's
 * own custom URL or composes one from the update server, an endpoint named after the exchange
 * class, fixed client parameters, environment details, the connect-service version and every
 * reflective get...UrlParameter value, ending with a corrected timestamp. Registered modifiers
 * then rewrite the result in the order they were added. The connect-service version lives in
 * static fields shared by all instances and is refreshed at most every five minutes under a lock.
 */
package org.jalvirix.updatesys.client.defaultimpl;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jalvirix.exceptions.WTFException;
import org.jalvirix.storage.JSonStorage;
import org.jalvirix.updatesys.client.UpdateClient;
import org.jalvirix.updatesys.client.UrlFactoryInterface;
import org.jalvirix.updatesys.client.UrlModifier;
import org.jalvirix.updatesys.service.ServiceInstallation;
import org.jalvirix.updatesys.service.ServiceUtils;
import org.jalvirix.updatesys.transport.DataExchange;
import org.jalvirix.updatesys.transport.Parameters;
import org.jalvirix.updatesys.transport.exchange.RunType;
import org.jalvirix.utils.Application;
import org.jalvirix.utils.Hash;
import org.jalvirix.utils.StringUtils;
import org.jalvirix.utils.logging2.extmanager.LoggerFactory;
import org.jalvirix.utils.os.CrossSystem;
import org.jalvirix.utils.reflection.Clazz;

public class UrlFactoryImpl implements UrlFactoryInterface {
    protected final UpdateClient     client;
    /**
     * MD5 of the public signature key, computed once in the constructor; null when the setup has
     * no key.
     */
    protected final String           keyHash;
    protected final String           app;
    /**
     * Copy-on-write, so addModifier may run while createUrl iterates without a
     * ConcurrentModificationException; modifiers run in the order they were added.
     */
    protected final List<UrlModifier> modifier=new   CopyOnWriteArrayList<UrlModifier>();

    public UrlFactoryImpl(UpdateClient client) {
        this.keyHash = client.getSetup().getPublicSignatureKey() != null ? Hash.getMD5(client.getSetup().getPublicSignatureKey()) : null;
        this.app = client.getSetup().getApplicationIdentifier();
        this.client = client;
    }
    @Override
    public void addModifier(UrlModifier urlModifier) {
        modifier.add(urlModifier);
    }

    /**
     * Empty hook called after the service version and before the reflective parameters; a subclass
     * can append extra "&key=value" pairs here.
     */
    protected void append(StringBuilder sb) throws InterruptedException {

    }

    @Override
    public URL createUrl(final DataExchange<?> exchange) throws InterruptedException {
        final StringBuilder sb = new StringBuilder();

        final String updateServer = client.getUpdateServer();
        sb.append(updateServer);
        // Adds the slash only when the server string lacks one, so the endpoint never follows a
        // doubled or missing separator.
        if (!updateServer.endsWith("/")) {
            sb.append("/");
        }
        String custom = exchange.buildCustomURL();
        // A non-null custom URL replaces everything after the server prefix, including the
        // timestamp; only the modifiers still apply to it.
        if (custom == null) {

            Class<?> clazz = exchange.getClass();
            // Anonymous and nested classes carry '$' in their binary names, so the loop climbs to
            // the first superclass without one; an anonymous subclass of a class named CheckUpdate
            // yields the endpoint "checkupdate".
            while (clazz.getName().contains("$")) {
                clazz = clazz.getSuperclass();
            }
            sb.append(encode(clazz.getSimpleName().toLowerCase(Locale.ENGLISH)));
            sb.append("?");
            sb.append(Parameters.rt.name());
            sb.append("=");
            sb.append(getRunType());
            final String jarname = getJarName();

            sb.append("&");
            sb.append(Parameters.jn.name());
            sb.append("=");
            sb.append(encode(jarname));
            sb.append("&");
            sb.append(Parameters.pv.name());
            sb.append("=");
            sb.append(4);
            sb.append("&");
            sb.append(Parameters.cv.name());
            sb.append("=");
            sb.append(2100000001);
            sb.append("&");
            sb.append(Parameters.ping.name());
            sb.append("=");
            sb.append(encode(client.getPing()));
            sb.append("&");
            sb.append(Parameters.uid.name());
            sb.append("=");
            sb.append(encode(client.getUID()));
            sb.append("&");
            sb.append(Parameters.pkh.name());
            sb.append("=");
            sb.append(keyHash);
            sb.append("&");
            sb.append(Parameters.app.name());
            sb.append("=");
            sb.append(encode(getAppID()));
            sb.append("&");
            sb.append(Parameters.os.name());
            sb.append("=");
            sb.append(getOSID());

            sb.append("&");
            sb.append(Parameters.arch.name());
            sb.append("=");
            sb.append(getARCHFamily());
            sb.append("&");
            sb.append(Parameters.os64.name());
            sb.append("=");
            sb.append(isOs64Bit()?1:0);
            sb.append("&");
            sb.append(Parameters.jvm64.name());
            sb.append("=");
            sb.append(isJVM64Bit()?1:0);
            appendConnectService(sb);
            append(sb);
            // every public no-arg get...UrlParameter() method of the exchange becomes a url parameter
            for (final Method m : exchange.getClass().getMethods()) {

                m.setAccessible(true);

                // Class.getMethods returns public methods, inherited ones included, in no
                // particular order, so the order of these parameters in the URL is not fixed.
                if (m.getName().startsWith("get") && m.getName().endsWith("UrlParameter") && m.getParameterTypes().length == 0) {
                    final StringBuilder key = new StringBuilder();

                    key.append("&");
                    // Cuts the 3-character "get" prefix and the 12-character "UrlParameter"
                    // suffix, so getChannelUrlParameter becomes the key "&channel=".
                    key.append(m.getName().substring(3, m.getName().length() - 12).toLowerCase(Locale.ENGLISH));
                    key.append("=");

                    String value;
                    try {
                        // Strings are encoded directly, enums send their constant name, and any
                        // other type is sent as URL-encoded JSON; an exception from a getter
                        // aborts the whole URL as a WTFException.
                        if (m.getReturnType() == String.class) {
                            // all strings are url encoded

                            value = encode((String) m.invoke(exchange));
                        } else if (Clazz.isEnum(m.getReturnType())) {
                            value = encode(((Enum) m.invoke(exchange)).name());
                        } else {
                            value = encode(JSonStorage.serializeToJson(m.invoke(exchange)));
                        }
                    } catch (Exception e) {
                        throw new WTFException(e);
                    }
                    // encode turns null into "", so a String getter returning null leaves its
                    // parameter out entirely.
                    if (StringUtils.isNotEmpty(value)) {
                        sb.append(key);
                        sb.append(value);
                    }

                }
            }
            sb.append("&");
            // The corrected timestamp is appended as a bare value with no key and is the last item
            // before the modifiers run.
            sb.append(client.getCorrectedTimeStamp());
        } else {

            sb.append(custom);
        }

        String str = sb.toString();
        // Each modifier receives the last accepted string. Its output is kept only if it parses as
        // a URL; otherwise the error is printed and the previous string passes on unchanged.
        for (UrlModifier m : modifier) {
            try {
                String ret = m.run(str);
                new URL(ret);
                str = ret;
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
        try {
            return new URL(str);
        } catch (MalformedURLException e) {
            // A final string that does not parse is rethrown unchecked, so callers only have to
            // declare InterruptedException.
            throw new WTFException(e);
        }
    }

    /**
     * A failed lookup is logged and the sv parameter is then left out, so the service check never
     * stops URL creation; a null installation sends sv=-1.
     */
    protected void appendConnectService(StringBuilder sb) {
        try {

            final ServiceInstallation version = getServiceVersion();
            final String value = encode(String.valueOf(version == null ? -1L : version.getVersion()));
            sb.append("&");
            sb.append(Parameters.sv.name());
            sb.append("=");
            sb.append(value);
        } catch (Throwable e) {
            LoggerFactory.getDefaultLogger().log(e);
        }
    }

    private static ServiceInstallation CONNECT_SERVICE_VERSION = null;
    private static long                SERVICE_LOOKUP_TIME        = -1;
    private static final Object        LOCK                       = new Object();

    private static ServiceInstallation getServiceVersion() {
        synchronized (LOCK) {
            // SERVICE_LOOKUP_TIME starts at -1, so the first call always looks up. Later calls
            // reuse the cached result, including null, until more than 300,000 ms (five minutes)
            // have passed.
            if (System.currentTimeMillis() - SERVICE_LOOKUP_TIME > 5 * 60 * 1000l) {
                SERVICE_LOOKUP_TIME = System.currentTimeMillis();
                CONNECT_SERVICE_VERSION = ServiceUtils.getRunningServiceInstallation();
            }
            return CONNECT_SERVICE_VERSION;
        }
    }

    protected String encode(final String value) {
        // Null becomes the empty string; any other value is UTF-8 form-encoded, so a space becomes
        // '+'.
        if (value == null) {
            return "";
        }
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new WTFException(e);
        }
    }

    protected String getAppID() {
        return app;
    }

    protected String getJarName() {
        // Turns UpdateClient's class name into its resource path,
        // "org/jalvirix/updatesys/client/UpdateClient.class", so the jar it was loaded from can be
        // found.
        final String name = UpdateClient.class.getName().replaceAll("\\.", "/") + ".class";
        final String url = Application.getRessourceURL(name).toString();

        final int index = url.indexOf(".jar!");
        // A class loaded from outside a jar, such as a plain class directory, has no ".jar!" and
        // yields null, which is later sent as an empty jn value.
        if (index < 0) {
            return null;
        }
        try {

            // Drops the 4-character "jar:" prefix and ends just after ".jar":
            // "jar:file:/opt/app/core.jar!/org/..." gives "file:/opt/app/core.jar", and the
            // returned name is "core.jar".
            return new File(new URL(url.substring(4, index + 4)).toURI()).getName();
        } catch (MalformedURLException e) {
            LoggerFactory.getDefaultLogger().log(e);
        } catch (URISyntaxException e) {
            LoggerFactory.getDefaultLogger().log(e);
        }
        return null;
    }

    protected String getOSID() {
        return CrossSystem.OS.getFamily().name();
    }

    protected String getARCHFamily() {
        return CrossSystem.ARCH.name();

    }

    protected RunType getRunType() {
        return client.getRunType();
    }
    protected boolean isJVM64Bit() {
        return Application.is64BitJvm();
    }
    protected boolean isOs64Bit() {
       
        return CrossSystem.is64BitOperatingSystem();
    }

}
