// Stand-in for Confluence (the host): the spaces, held in memory.
package confluencehost.content;

import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.inject.Named;

@Named("spaceManager")
public class HostSpaceManager implements SpaceManager {
    /**
     * Spaces live only in this map, so they are lost when the host stops; Confluence keeps its
     * spaces in its database.
     */
    private final Map<String, Space> spaces = new ConcurrentHashMap<>();

    @Override
    public Space getSpace(String spaceKey) {
        return spaceKey == null ? null : spaces.get(spaceKey);
    }

    @Override
    public Space getSpace(long id) {
        return spaces.values().stream().filter(space -> space.getId() == id).findFirst().orElse(null);
    }

    public void add(Space space) {
        spaces.put(space.getKey(), space);
    }

    /** All spaces, in key order. */
    public List<Space> getSpaces() {
        List<Space> list = new ArrayList<>(spaces.values());
        list.sort(Comparator.comparing(Space::getKey));
        return list;
    }
}
