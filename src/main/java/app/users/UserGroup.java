package app.users;

import java.util.Date;

import app.annotations.AnnotationList;

/** A registered user: the date of registration and the UserFields entered. */
public final class UserGroup {
    public Date date;
    public AnnotationList details = new AnnotationList();
}
