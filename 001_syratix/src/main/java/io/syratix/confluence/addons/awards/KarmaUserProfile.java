/*
 * Wraps a KarmaUser entity and exposes its user key and its active and participant flags. Equality
 * and hashing depend on the user key alone. Callers can only get an instance through the static
 * factory, which returns null for a null entity, so its result must be null-checked. A profile
 * that was constructed always holds a non-null entity.
 */
package io.syratix.confluence.addons.awards;

import com.atlassian.activeobjects.tx.Transactional;

import io.syratix.confluence.addons.awards.ao.KarmaUser;

import java.util.Objects;

public class KarmaUserProfile {

    private final KarmaUser karmaUserDao;

    private KarmaUserProfile(final KarmaUser userDao) {
        this.karmaUserDao = userDao;
    }

    public static KarmaUserProfile createKarmaUserProfile(final KarmaUser userDao) {
        return null != userDao ? new KarmaUserProfile(userDao) : null;
    }

    public String getUserKey() {
        return karmaUserDao.getUserKey();
    }

    @Override
    public String toString() {
        return String.format("%s", getUserKey());
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        final KarmaUserProfile karmaUserProfile = (KarmaUserProfile) o;

        // Two profiles are equal when their user keys match, even if they wrap different entity
        // instances. Two missing keys match too, as in hashCode.
        return Objects.equals(getUserKey(), karmaUserProfile.getUserKey());
    }

    @Override
    public int hashCode() {
        // Mixes the key's hash in twice, giving 31h + h, which is 32h, so equal keys still give
        // equal hashes as equals requires. A key hashing to 1 gives 32, and a null key gives 0.
        int result = getUserKey() != null ? getUserKey().hashCode() : 0;
        result = 31 * result + (getUserKey() != null ? getUserKey().hashCode() : 0);
        return result;
    }

    public KarmaUser getKarmaUserDao() {
        return karmaUserDao;
    }

    @Transactional
    public boolean isKarmaParticipant() {
        return getKarmaUserDao().getParticipant();
    }

    public boolean isActive() {
        return karmaUserDao.getActive();
    }
}
