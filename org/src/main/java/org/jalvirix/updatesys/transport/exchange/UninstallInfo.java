package org.jalvirix.updatesys.transport.exchange;

import java.util.ArrayList;
import java.util.List;

import org.jalvirix.storage.JSonStorage;
import org.jalvirix.storage.Storable;
import org.jalvirix.storage.TypeRef;
import org.jalvirix.utils.os.CrossSystem;

/**
 * Stored as JSON through its getter/setter pairs, so renaming an accessor changes the key written
 * and read.
 */
public class UninstallInfo implements Storable {
    /**
     * The anonymous subclass keeps the generic type available at runtime, so it can be passed
     * where a TypeRef is needed to deserialize this class.
     */
    public static final TypeRef<UninstallInfo> TYPE = new TypeRef<UninstallInfo>(UninstallInfo.class) {

    };

    /**
     * One directory rule. The include patterns select entries and the exclude patterns remove
     * entries from that selection. Os names the system family the rule is meant for.
     */
    public static class UninstallRule implements Storable {
        private CrossSystem.OSFamily os;
        private String   dir;

        /**
         * Defaults to a single match-all pattern, so a rule that only sets dir still covers
         * everything in it.
         */
        private String[] include = { ".*" };
        /**
         * Null by default, meaning nothing is excluded unless set.
         */
        private String[] exclude;

        /**
         * @return the include
         */
        public String[] getInclude() {
            return this.include;
        }

        /**
         * @param include
         *            the include to set
         */
        public void setInclude(final String[] include) {
            this.include = include;
        }

        /**
         * @return the exclude
         */
        public String[] getExclude() {
            return this.exclude;
        }

        /**
         * @param exclude
         *            the exclude to set
         */
        public void setExclude(final String[] exclude) {
            this.exclude = exclude;
        }

        /**
         * @return the os
         */
        public CrossSystem.OSFamily getOs() {
            return this.os;
        }

        /**
         * @param os
         *            the os to set
         */
        public void setOs(final CrossSystem.OSFamily os) {
            this.os = os;
        }

        /**
         * @return the dir
         */
        public String getDir() {
            return this.dir;
        }

        /**
         * @param dir
         *            the dir to set
         */
        public void setDir(final String dir) {
            this.dir = dir;
        }

    }

    /**
     * A command given as an argument array, with an optional working directory and target system
     * family.
     */
    public static class ExecuteRule implements Storable {
        private CrossSystem.OSFamily os;
        private String   cmd[];

        private String   dir;

        /**
         * @return the os
         */
        public CrossSystem.OSFamily getOs() {
            return this.os;
        }

        /**
         * @param os
         *            the os to set
         */
        public void setOs(final CrossSystem.OSFamily os) {
            this.os = os;
        }

        /**
         * @return the dir
         */
        public String getDir() {
            return this.dir;
        }

        /**
         * @param dir
         *            the dir to set
         */
        public void setDir(final String dir) {
            this.dir = dir;
        }

        /**
         * @return the cmd
         */
        public String[] getCmd() {
            return this.cmd;
        }

        /**
         * @param cmd
         *            the cmd to set
         */
        public void setCmd(final String[] cmd) {
            this.cmd = cmd;
        }

    }

    private List<ExecuteRule>  execute;

    private List<UninstallRule> rules;

    private String              repo;

    /**
     * @return the execute
     */
    public List<ExecuteRule> getExecute() {
        return this.execute;
    }

    /**
     * @param execute
     *            the execute to set
     */
    public void setExecute(final List<ExecuteRule> execute) {
        this.execute = execute;
    }

    public List<UninstallRule> getRules() {
        return this.rules;
    }

    public void setRules(final List<UninstallRule> rules) {
        this.rules = rules;
    }

    /**
     * @return the repo
     */
    public String getRepo() {
        return this.repo;
    }

    /**
     * @param repo
     *            the repo to set
     */
    public void setRepo(final String repo) {
        this.repo = repo;
    }

    /**
     * Builds one sample rule and prints the JSON it serializes to. The execute list stays null
     * here.
     */
    public static void main(final String[] args) {

        final UninstallInfo ui = new UninstallInfo();
        ui.setRepo("SAMPLE_APP_data");
        final UninstallRule rule = new UninstallRule();

        // The value is kept as written. No placeholder in it is expanded here.
        rule.setDir(".%SAMPLE_APP_DATA");
        rule.setInclude(new String[] { ".*" });

        final ArrayList<UninstallRule> rules = new ArrayList<UninstallRule>();
        rules.add(rule);
        ui.setRules(rules);

        System.out.println(JSonStorage.serializeToJson(ui));
    }

}
