package org.jalvirix.updatesys.transport.exchange;

/**
 * Features a repository may announce. No feature is known yet; RepositoryFeatureSet keeps names
 * this client does not know as plain strings.
 */
public enum RepositoryFeature {
}
