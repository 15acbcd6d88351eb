/*
 * Stores the API version and the feature names a repository reports. The names are kept as plain
 * strings for storage. The underscore methods convert them to and from RepositoryFeature values,
 * dropping names this client's enum does not know.
 */
package org.jalvirix.updatesys.transport.exchange;

import java.util.ArrayList;
import java.util.List;

import org.jalvirix.storage.Storable;

public class RepositoryFeatureSet implements Storable {

    protected long             apiVersion = -1;

    public long getApiVersion() {
        return apiVersion;
    }

    public List<String> getFeatures() {
        return features;
    }

    public void setApiVersion(long apiVersion) {
        this.apiVersion = apiVersion;
    }

    public void setFeatures(List<String> features) {
        this.features = features;
    }

    /**
     * Stores enum names and skips null entries. A null argument sets the list to null rather than
     * to an empty list.
     */
    public void _setFeatures(List<RepositoryFeature> features) {
        if (features != null) {
            List<String> set = new ArrayList<String>();
            for (RepositoryFeature f : features) {
                if (f == null) continue;
                set.add(f.name());
            }
            this.features = set;
        } else {
            this.features = null;
        }
    }

    /**
     * Null stays null. Null entries, duplicates and names with no matching constant are skipped,
     * so ["A","A","X"] gives [A] when only A is defined.
     */
    public List<RepositoryFeature> _getFeatures() {
        List<String> features = this.features;
        if (features != null) {
            List<RepositoryFeature> ret = new ArrayList<RepositoryFeature>();

            for (String f : features) {
                if (f == null) continue;
                try {
                    RepositoryFeature feature = RepositoryFeature.valueOf(f);
                    if (!ret.contains(feature)) ret.add(feature);
                } catch (IllegalArgumentException ignore) {
                    // Server uses a feature flag unknown to client
                }
            }
            return ret;
        } else {
            return null;
        }
    }

    public boolean _isFeatureSupported(RepositoryFeature feature) {
        // Compares the name string directly, so it works on the raw list without going through
        // _getFeatures.
        return features != null && feature != null && features.contains(feature.name());
    }

    protected List<String> features = null;
}
