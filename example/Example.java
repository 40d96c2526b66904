/*
 * Runs every call of JsonAccess against a REST server, such as stubs/RestServer.java.
 * Start: java -cp "target/classes:target/dependency/*" example/Example.java http://127.0.0.1:8080/
 */
import com.garretia.apijson.ConstantsJsonApi;
import com.garretia.apijson.JsonAccess;
import com.garretia.apijson.Parsers;

import java.util.Date;

public class Example {

	static class Note {
		Long id;
		String text;
		Date written;

		Note(String text, Date written) {
			this.text = text;
			this.written = written;
		}

		@Override
		public String toString() {
			return Parsers.transformDate().toJson(this);
		}
	}

	public static void main(String[] args) throws Exception {
		// With no argument the base URL defaults to port 8080 on the loopback address; it keeps
		// its trailing slash because resource paths such as "notes/" + id are appended to it.
		JsonAccess access = new JsonAccess(args.length > 0 ? args[0] : "http://127.0.0.1:8080/", ConstantsJsonApi.contenTypeJSON);
		// The constructor leaves id null and null fields are left out of the posted JSON, so
		// first.id is only set from the reply, which create parses as a Note.
		Note first = (Note) access.create("notes", new Note("first", new Date()), Note.class);
		Note second = (Note) access.create("notes", new Note("second", new Date()), Note.class);
		System.out.println("created: " + first + " " + second);
		System.out.println("findAll: " + access.findAll("notes", Note.class));
		System.out.println("get: " + access.get("notes/" + first.id, Note.class));
		System.out.println("getCount: " + access.getCount("notes/count", Integer.class));
		// Because written is null, the query that findBy and getBy post holds only the text field.
		Note query = new Note("second", null);
		System.out.println("findBy: " + access.findBy("notes/findBy", query, Note.class));
		System.out.println("getBy: " + access.getBy("notes/getBy", query, Note.class));
		second.text = "second, edited";
		System.out.println("edit: " + access.edit("notes/" + second.id, second, Note.class));
		System.out.println("delete: " + access.delete("notes/" + first.id, Note.class));
		// get throws a RuntimeException on any status but 200, so reading the deleted note is
		// expected to fail, and only its message is printed.
		try {
			access.get("notes/" + first.id, Note.class);
		} catch (RuntimeException e) {
			System.out.println("get after delete: " + e.getMessage());
		}
		System.out.println("cleanJson: " + access.cleanJson("{\r\n  \"text\": \"a\",\n  \"id\": 1\n}"));
	}
}
