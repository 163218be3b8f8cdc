package test.config;

/** ConfigArchive for the tests of other packages: config files delivered in a vge_configs.zip. */
public final class ConfigDelivery {
    private ConfigDelivery() {
    }

    /** Delivers one archive of that version holding each (file name, text) pair given; returns once it is applied. */
    public static void deliver(int version, String... namesAndTexts) throws Exception {
        ConfigArchive archive = new ConfigArchive(version);
        for (int i = 0; i + 1 < namesAndTexts.length; i += 2) {
            archive.add(namesAndTexts[i], version, namesAndTexts[i + 1]);
        }
        archive.deliver();
    }

    /** Removes the delivered archive from /data/bbkcore. */
    public static void remove() {
        ConfigArchive.removeSaved();
    }
}
