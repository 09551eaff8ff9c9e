/*
 * A resource list named by groupId, which BookModel.getGroupSection uses as a section name.
 */
package app.reader2;

import app.captions.ResourceList;

public final class ContentGroup extends ResourceList {
    public final String groupId;

    public ContentGroup(String groupId) {
        super(2);
        this.groupId = groupId;
    }
}
