/*
 * Keeps a per-source SQLite table of migration progress, so an interrupted run can resume or be
 * recognised as done. Each row is one source file (plus, for OLM, one folder) sent to one
 * destination and root folder. The static initialiser picks the database file once from
 * MainFrame.sourceType, the constructor creates the table with the MBOX or OLM column set, and
 * each query or update then opens its own short connection to that file. Writers register a row
 * with an upsert, overwrite skip_counter while processing and flip is_completed; readers look rows
 * up by file and, where given, an exact destination or a prefix of a base path. The two path
 * helpers turn stored destinations into the combo-box entries offered for reuse.
 */
package mbox.validation;

import code.Logger;
import code.MainFrame;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * All state lives in the database file and instances hold no fields, so static and instance
 * methods act on the same rows.
 */
public class MboxProcessingDB {

	// Initialize DB path based on source type
	private static String DB_PATH;
	/**
	 * Both fields are set once, when the class is initialised; changing MainFrame.sourceType later
	 * does not switch files, although createTable reads it again on each call.
	 */
	private static String DB_URL;

	static {
		// The database goes in a Documents folder under the user's home directory, for example
		// /home/u/Documents/mbox.db; the result of mkdirs is not checked.
		String userHome = System.getProperty("user.home");
		String documentsPath = userHome + File.separator + "Documents";
		File docsFolder = new File(documentsPath);

		// Ensure Documents folder exists
		if (!docsFolder.exists()) {
			docsFolder.mkdirs();
		}

		// Initialize DB path based on source type
		if (MainFrame.sourceType.equalsIgnoreCase("OLM")) {
			DB_PATH = documentsPath + File.separator + "olm.db";
			DB_URL = "jdbc:sqlite:" + DB_PATH;
		} else {
			DB_PATH = documentsPath + File.separator + "mbox.db";
			DB_URL = "jdbc:sqlite:" + DB_PATH;
		}
	}

	/** ------------------------------
	/** CREATE TABLE
	/** ------------------------------ */
	public MboxProcessingDB() {
		// Each construction reruns the idempotent CREATE TABLE IF NOT EXISTS, so instances can be
		// built freely.
		createTable();
	}

	private void createTable() {
		// The MBOX schema keys a row by file, destination and root folder; any other source type
		// adds a NOT NULL folder_path to that key. Because of IF NOT EXISTS, whichever schema
		// created the table first stays, even if the source type later changes.
		if (MainFrame.sourceType.equalsIgnoreCase("MBOX")) {
			String sql = "	CREATE TABLE IF NOT EXISTS mbox_processing (\n" + "    id INTEGER PRIMARY KEY AUTOINCREMENT,\n"
					+ "    file_path TEXT NOT NULL,\n" + "    file_created_at TEXT,\n"
					+ "    skip_counter INTEGER DEFAULT 0,\n" + "    is_completed INTEGER DEFAULT 0,\n"
					+ "    destination_type TEXT,\n" + "    destination_path TEXT,\n"
					+ "    root_folder_id TEXT,\n" + "    updated_at TEXT DEFAULT CURRENT_TIMESTAMP,\n"
					+ "    UNIQUE(file_path, destination_path, root_folder_id)\n" + ");\n\n\n";

			// Errors are only printed, so a failed create leaves later queries to fail and fall
			// back to their default results.
			try (Connection conn = DriverManager.getConnection(DB_URL); Statement stmt = conn.createStatement()) {
				stmt.execute(sql);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			// Here each folder inside one file is tracked separately, which is why the forOLM
			// methods always bind folder_path.
			String sql = "	CREATE TABLE IF NOT EXISTS mbox_processing (\n" + "    id INTEGER PRIMARY KEY AUTOINCREMENT,\n"
					+ "    file_path TEXT NOT NULL,\n" + "    folder_path TEXT NOT NULL,\n"
					+ "    file_created_at TEXT,\n" + "    skip_counter INTEGER DEFAULT 0,\n"
					+ "    is_completed INTEGER DEFAULT 0,\n" + "    destination_type TEXT,\n"
					+ "    destination_path TEXT,\n" + "    root_folder_id TEXT,\n"
					+ "    updated_at TEXT DEFAULT CURRENT_TIMESTAMP,\n"
					+ "    UNIQUE(file_path,folder_path, destination_path, root_folder_id)\n" + ");\n\n\n";

			try (Connection conn = DriverManager.getConnection(DB_URL); Statement stmt = conn.createStatement()) {
				stmt.execute(sql);
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
	}

	/**
	 * Returns the root_folder_id of the newest row for this file and destination type whose
	 * destination lies under baseDestinationPath, or null when nothing matches or the query fails.
	 */
	public static String getRootFolderIdByBasePath(String filePath, String baseDestinationPath,
			String destinationType) {

		// updated_at holds CURRENT_TIMESTAMP text written year first down to seconds, so sorting
		// it as text sorts by time; rows updated in the same second may come back in either order.
		String sql = "    SELECT root_folder_id\n" + "    FROM mbox_processing\n" + "    WHERE file_path = ?\n"
				+ "      AND destination_type = ?\n" + "      AND destination_path LIKE ? ESCAPE '\\'\n"
				+ "    ORDER BY updated_at DESC\n" + "    LIMIT 1;\n";

		try (Connection conn = DriverManager.getConnection(DB_URL); PreparedStatement ps = conn.prepareStatement(sql)) {

			ps.setString(1, filePath);
			ps.setString(2, destinationType);
			// Escaping keeps wildcard characters in the path literal, and the trailing % turns the
			// match into a prefix test.
			ps.setString(3, likePrefix(baseDestinationPath));

			ResultSet rs = ps.executeQuery();

			if (rs.next()) {
				return rs.getString("root_folder_id");
			}

		} catch (Exception e) {
			System.err.println("⚠️ Error reading message: " + e.getMessage());
	   	  	Logger.log(e);
			e.printStackTrace();
			
		}

		return null;
	}

	/** A LIKE pattern for paths that start with this one: its %, _ and \ match only themselves. */
	private static String likePrefix(String path) {
		// Backslashes are doubled first so the escapes added for % and _ are not doubled again;
		// for example C:\out_1 becomes C:\\out\_1%, which matches C:\out_1\Inbox but not C:\outX1.
		return path.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_") + "%";
	}

	/**
	 * Lists each stored destination for this file and destination type, newest first; one
	 * destination can appear several times when it has rows for different root folders, and the
	 * list is empty, not null, on error.
	 */
	public static List<String> findAllPreviousDestinations(String filePath, String destinationType) {
	    List<String> destinations = new ArrayList<>();

	    String sql = 
	        "    SELECT destination_path\n" +
	        "    FROM mbox_processing\n" +
	        "    WHERE file_path = ?\n" +
	        "      AND destination_type = ?\n" +
	        "    ORDER BY updated_at DESC\n";
	    	       

	    try (Connection conn = DriverManager.getConnection(DB_URL);
	         PreparedStatement ps = conn.prepareStatement(sql)) {

	        ps.setString(1, filePath);
	        ps.setString(2, destinationType);

	        ResultSet rs = ps.executeQuery();

	        while (rs.next()) {
	            destinations.add(rs.getString("destination_path"));
	        }

	    } catch (Exception e) {
	        System.err.println("⚠️ Error reading message: " + e.getMessage());
	        Logger.log(e);
	        e.printStackTrace();
	    }

	    return destinations;
	}

	/**
	 * Returns the path component just before the first marker component (the source type followed
	 * by (Single Files), (Folder) or (Single Files).sbd, compared case-insensitively), with a
	 * trailing .sbd removed. With source type MBOX, D:\Exports\Project.sbd\MBOX(Single Files)\a
	 * splits into D:, Exports, Project.sbd, MBOX(Single Files), a, so the marker sits at index 3
	 * and the result is Project. A marker at index 0 is passed over and the search continues; null
	 * means no usable marker.
	 */
	public static String extractCustomName(String fullPath) {
		if (fullPath == null)
			return null;

		// Split path into parts by backslash or slash
		String[] parts = fullPath.replace("\\", "/").split("/");

		for (int i = 0; i < parts.length; i++) {
			if (parts[i].equalsIgnoreCase(MainFrame.sourceType + "(Single Files)")
					|| parts[i].equalsIgnoreCase(MainFrame.sourceType + "(Folder)") ||parts[i].equalsIgnoreCase(MainFrame.sourceType + "(Single Files).sbd")) {

				// Return only if path before marker exists
				if (i > 0) {
					String value = parts[i - 1]; // take value before the marker

					// Remove ".sbd" if present at the end (case-insensitive)
					if (value.toLowerCase().endsWith(".sbd")) {
						// Four characters is the length of .sbd; the check ignores case, so
						// Project.SBD also becomes Project.
						value = value.substring(0, value.length() - 4);
					}

					return value;
				}
			}
		}

		return null;
	}

	/**
	 * Runs the same marker search as extractCustomName and returns everything before the
	 * custom-name component, joined with File.separator and ending in one. For
	 * D:\Exports\Project.sbd\MBOX(Single Files)\a the parts before index 2 give D:/Exports/, which
	 * on Windows becomes D:\Exports\.
	 */
	public static String extractPathBeforeCustomName(String fullPath) {
		if (fullPath == null)
			return null;

		// Split path into parts by backslash or slash
		String[] parts = fullPath.replace("\\", "/").split("/");

		for (int i = 0; i < parts.length; i++) {
			if (parts[i].equalsIgnoreCase(MainFrame.sourceType + "(Single Files)")
					|| parts[i].equalsIgnoreCase(MainFrame.sourceType + "(Folder)")||parts[i].equalsIgnoreCase(MainFrame.sourceType + "(Single Files).sbd") ) {

				// Only when a custom name precedes the marker folder
				if (i > 0) {
					String customName = parts[i - 1];

					// Rebuild path from root to before the custom name
					StringBuilder sb = new StringBuilder();
					// Stopping at i - 1 leaves the custom name out; when the marker is at index 1
					// the loop adds nothing and the result is a lone separator.
					for (int j = 0; j < i - 1; j++) {
						sb.append(parts[j]).append("/");
					}

					// The path was normalised to / for splitting, so the platform separator is put
					// back here.
					String result = sb.toString().replace("/", File.separator);
					// Ensure it ends with a trailing backslash
					if (!result.endsWith(File.separator)) {
						result += File.separator;
					}
					return result;
				}
			}
		}

		return null;
	}

	/**
	 * Rebuilds the previous-destinations combo box from MainFrame.previousDestinations, keeping
	 * each distinct custom-name and base-path pair once in first-seen order, then fills the
	 * destination and custom-folder fields from the first entry.
	 */
	public void loadPreviousDestinationsIntoCombo() {

	    MainFrame.comboBox_PreviousDestinations.removeAllItems();

	    // The helpers called on it are static, so this instance only serves as their receiver;
	    // constructing it also reruns createTable.
	    MboxProcessingDB db = new MboxProcessingDB();

	    // Preserve insertion order & use compound key
	    LinkedHashMap<String, String> uniqueDestinations = new LinkedHashMap<>();

	    // Paths without a marker component give null from both helpers and are left out of the
	    // combo.
	    for (String dest : MainFrame.previousDestinations) {

	        String displayName = db.extractCustomName(dest);          // Folder name
	        String basePath = db.extractPathBeforeCustomName(dest);   // Full path

	        if (displayName != null && basePath != null) {

	            // Compound key prevents overwriting
	            String key = displayName + " | " + basePath;

	            // Value = basePath
	            uniqueDestinations.putIfAbsent(key, basePath);
	        }
	    }

	    // Add unique keys to combo box
	    for (String uniqueKey : uniqueDestinations.keySet()) {
	        // Keys read like Project | D:\Exports\, so the same name under two base paths stays
	        // two entries, while a repeated pair keeps only its first occurrence.
	        MainFrame.comboBox_PreviousDestinations.addItem(uniqueKey);
	    }

	    // Auto-select first item
	    if (!uniqueDestinations.isEmpty()) {

	        String firstKey = uniqueDestinations.keySet().iterator().next();
	        // The display name is recovered by cutting the key at its first |, undoing how the key
	        // was built above.
	        String displayName = firstKey.split("\\|")[0].trim();

	        // The base path comes from the map value rather than from parsing the key.
	        MainFrame.tf_Destination_Location
	                .setText(uniqueDestinations.get(firstKey));

	        MainFrame.textField_customfolder.setText(displayName);
	    }

	    // Save map globally
	    MainFrame.previousDestinationMap = uniqueDestinations;
	}

	/**
	 * Registers an MBOX file for a destination and root folder. On a clash with an existing row
	 * only the creation time, destination type and timestamp change, so skip_counter and
	 * is_completed keep their progress. A null rootFolderId never clashes, since SQLite treats
	 * NULLs in a UNIQUE key as distinct, so each such call adds a row.
	 */
	public void upsertFile(String filePath, String createdAt, String destType, String destPath, String rootFolderId) {
		// The ON CONFLICT target must name the same columns as the table's UNIQUE constraint, or
		// SQLite rejects the statement.
		String sql = "    INSERT INTO mbox_processing\n"
				+ "    (file_path, file_created_at, destination_type, destination_path, root_folder_id, updated_at)\n"
				+ "    VALUES (?, ?, ?, ?, ?, CURRENT_TIMESTAMP)\n" + "\n"
				+ "    ON CONFLICT(file_path, destination_path, root_folder_id)\n" + "    DO UPDATE SET\n"
				+ "        file_created_at  = excluded.file_created_at,\n"
				+ "        destination_type = excluded.destination_type,\n"
				+ "        updated_at       = CURRENT_TIMESTAMP;\n";
		try (Connection conn = DriverManager.getConnection(DB_URL); PreparedStatement ps = conn.prepareStatement(sql)) {

			ps.setString(1, filePath);
			ps.setString(2, createdAt);
			ps.setString(3, destType);
			ps.setString(4, destPath);
			ps.setString(5, rootFolderId);

			ps.executeUpdate();

		} catch (Exception e) {
			System.err.println("⚠️ Error reading message: " + e.getMessage());
	   	  	Logger.log(e);
			e.printStackTrace();
			
		}
	}

	/**
	 * OLM form of upsertFile: folder_path joins the key, so each folder of one OLM file gets its
	 * own row and its own counter.
	 */
	public void upsertFileforOLM(String filePath, String folderPath, String createdAt, String destType, String destPath,
			String rootFolderId) {
		String sql = "    INSERT INTO mbox_processing\n"
				+ "    (file_path,folder_path, file_created_at, destination_type, destination_path, root_folder_id, updated_at)\n"
				+ "    VALUES (?,?, ?, ?, ?, ?, CURRENT_TIMESTAMP)\n" + "\n"
				+ "    ON CONFLICT(file_path, folder_path,destination_path, root_folder_id)\n" + "    DO UPDATE SET\n"
				+ "        file_created_at  = excluded.file_created_at,\n"
				+ "        destination_type = excluded.destination_type,\n"
				+ "        updated_at       = CURRENT_TIMESTAMP;\n";
		try (Connection conn = DriverManager.getConnection(DB_URL); PreparedStatement ps = conn.prepareStatement(sql)) {

			ps.setString(1, filePath);
			ps.setString(2, folderPath);
			ps.setString(3, createdAt);
			ps.setString(4, destType);
			ps.setString(5, destPath);
			ps.setString(6, rootFolderId);

			ps.executeUpdate();

		} catch (Exception e) {
			System.err.println("⚠️ Error reading message: " + e.getMessage());
	   	  	Logger.log(e);
			e.printStackTrace();
			
		}
	}

	/** ------------------------------
	/** GET SKIP COUNTER
	/** ------------------------------ */
	public int getSkipCounterforOLM(String filePath, String folderPath, String destinationPath, String rootFolderId) {
		// Returns the stored skip_counter for the exact OLM row, or 0 when no row matches or the
		// query fails, so a caller cannot tell a missing row from one with no progress.
		String sql = "    SELECT skip_counter\n" + "    FROM mbox_processing\n" + "    WHERE file_path = ?\n"
				+ "      AND destination_path = ?\n" + "      AND root_folder_id = ? AND folder_path = ?;\n";

		try (Connection conn = DriverManager.getConnection(DB_URL); PreparedStatement ps = conn.prepareStatement(sql)) {

			// Parameters follow the order of the placeholders in the SQL, with folderPath bound
			// last, not the order of the method's arguments.
			ps.setString(1, filePath);
			ps.setString(2, destinationPath);
			ps.setString(3, rootFolderId);
			ps.setString(4, folderPath);

			ResultSet rs = ps.executeQuery();
			if (rs.next()) {
				return rs.getInt("skip_counter");
			}

		} catch (Exception e) {
			System.err.println("⚠️ Error reading message: " + e.getMessage());
	   	  	Logger.log(e);
			e.printStackTrace();
			
		}

		return 0;
	}

	/**
	 * Same lookup without folder_path; 0 again covers both a missing row and a failed query.
	 */
	public int getSkipCounter(String filePath, String destinationPath, String rootFolderId) {
		String sql = "    SELECT skip_counter\n" + "    FROM mbox_processing\n" + "    WHERE file_path = ?\n"
				+ "      AND destination_path = ?\n" + "      AND root_folder_id = ?;\n";

		try (Connection conn = DriverManager.getConnection(DB_URL); PreparedStatement ps = conn.prepareStatement(sql)) {

			ps.setString(1, filePath);
			ps.setString(2, destinationPath);
			ps.setString(3, rootFolderId);

			ResultSet rs = ps.executeQuery();
			if (rs.next()) {
				return rs.getInt("skip_counter");
			}

		} catch (Exception e) {
			System.err.println("⚠️ Error reading message: " + e.getMessage());
	   	  	Logger.log(e);
			e.printStackTrace();
			
		}

		return 0;
	}

	/**
	 * True only if a row matches all five values exactly; an error also gives false,
	 * indistinguishable from no record.
	 */
	public static boolean hasPreviousMigrationforOLM(String filePath, String folderPath, String destinationType,
			String destinationPath,String rootFolderId) {

		String sql = "    SELECT 1\n" + "    FROM mbox_processing\n"
				+ "    WHERE file_path = ? AND folder_path = ?\n" + "      AND destination_type = ?\n"
				+ "      AND destination_path = ?\n" + "      AND root_folder_id = ?\n" + "    LIMIT 1;\n";

		try (Connection conn = DriverManager.getConnection(DB_URL); PreparedStatement ps = conn.prepareStatement(sql)) {

			ps.setString(1, filePath);
			ps.setString(2, folderPath);
			ps.setString(3, destinationType);
			ps.setString(4, destinationPath);
			ps.setString(5, rootFolderId);

			return ps.executeQuery().next();

		} catch (Exception e) {
			System.err.println("⚠️ Error reading message: " + e.getMessage());
	   	  	Logger.log(e);
			e.printStackTrace();
			
		}
		return false;
	}

	/**
	 * Exact-destination check for MBOX rows; unlike hasPreviousMigrationByBasePath it also needs
	 * the root folder id.
	 */
	public static boolean hasPreviousMigration(String filePath, String destinationType, String destinationPath,
			String rootFolderId) {
		String sql = "    SELECT 1\n" + "    FROM mbox_processing\n" + "    WHERE file_path = ?\n"
				+ "      AND destination_type = ?\n" + "      AND destination_path = ?\n"
				+ "      AND root_folder_id = ?\n" + "    LIMIT 1;\n";

		try (Connection conn = DriverManager.getConnection(DB_URL); PreparedStatement ps = conn.prepareStatement(sql)) {

			ps.setString(1, filePath);
			ps.setString(2, destinationType);
			ps.setString(3, destinationPath);
			ps.setString(4, rootFolderId);

			return ps.executeQuery().next();

		} catch (Exception e) {
			System.err.println("⚠️ Error reading message: " + e.getMessage());
	   	  	Logger.log(e);
			e.printStackTrace();
			
		}
		return false;
	}

	/**
	 * Ignores the root folder and looks for any row whose destination starts with the base path,
	 * so a run into any subfolder of it counts.
	 */
	public static boolean hasPreviousMigrationByBasePath(String filePath, String destinationType,
			String baseDestinationPath) {
		String sql = "    SELECT 1\n" + "    FROM mbox_processing\n" + "    WHERE file_path = ?\n"
				+ "      AND destination_type = ?\n" + "      AND destination_path LIKE ? ESCAPE '\\'\n" + "    LIMIT 1;\n";

		try (Connection conn = DriverManager.getConnection(DB_URL); PreparedStatement ps = conn.prepareStatement(sql)) {

			ps.setString(1, filePath);
			ps.setString(2, destinationType);
			ps.setString(3, likePrefix(baseDestinationPath)); // match any subfolder inside base path

			return ps.executeQuery().next();

		} catch (Exception e) {
			System.err.println("⚠️ Error reading message: " + e.getMessage());
	   	  	Logger.log(e);
			e.printStackTrace();
			
		}
		return false;
	}

	/** ------------------------------
	/** UPDATE SKIP COUNTER DURING PROCESS
	/** ------------------------------ */
	public void updateProgress(String filePath, String destinationPath, String rootFolderId, int processedCount) {
		// Overwrites skip_counter with processedCount rather than adding to it, so callers pass
		// the running total; if no row matches, nothing changes and no error is raised.
		String sql = "    UPDATE mbox_processing\n" + "    SET skip_counter = ?,\n"
				+ "        updated_at = CURRENT_TIMESTAMP\n" + "    WHERE file_path = ?\n"
				+ "      AND destination_path = ?\n" + "      AND root_folder_id = ?;\n";

		try (Connection conn = DriverManager.getConnection(DB_URL); PreparedStatement ps = conn.prepareStatement(sql)) {

			ps.setInt(1, processedCount);
			ps.setString(2, filePath);
			ps.setString(3, destinationPath);
			ps.setString(4, rootFolderId);
			ps.executeUpdate();

		} catch (Exception e) {
			System.err.println("⚠️ Error reading message: " + e.getMessage());
	   	  	Logger.log(e);
			e.printStackTrace();
			
		}
	}

	public void updateProgressforOLM(String filePath, String folderPath, String destinationPath, String rootFolderId,
			int processedCount) {
		// Same overwrite as updateProgress, narrowed to one OLM folder's row.
		String sql = "    UPDATE mbox_processing\n" + "    SET skip_counter = ?,\n"
				+ "        updated_at = CURRENT_TIMESTAMP\n" + "    WHERE file_path = ? AND folder_path = ?\n"
				+ "      AND destination_path = ?\n" + "      AND root_folder_id = ?;\n";

		try (Connection conn = DriverManager.getConnection(DB_URL); PreparedStatement ps = conn.prepareStatement(sql)) {

			ps.setInt(1, processedCount);
			ps.setString(2, filePath);
			ps.setString(3, folderPath);
			ps.setString(4, destinationPath);
			ps.setString(5, rootFolderId);
			ps.executeUpdate();

		} catch (Exception e) {
			System.err.println("⚠️ Error reading message: " + e.getMessage());
	   	  	Logger.log(e);
			e.printStackTrace();
			
		}
	}

	/** ------------------------------
	/** MARK COMPLETED
	/** ------------------------------ */
	public void markCompleted(String filePath, String destinationPath, String rootFolderId) {
		// Sets the flag only on an existing row, so upsertFile has to run first; an UPDATE that
		// matches nothing changes nothing.
		String sql = "    UPDATE mbox_processing\n" + "    SET is_completed = 1,\n"
				+ "        updated_at = CURRENT_TIMESTAMP\n" + "    WHERE file_path = ?\n"
				+ "      AND destination_path = ?\n" + "      AND root_folder_id = ?;\n";

		try (Connection conn = DriverManager.getConnection(DB_URL); PreparedStatement ps = conn.prepareStatement(sql)) {

			ps.setString(1, filePath);
			ps.setString(2, destinationPath);
			ps.setString(3, rootFolderId);
			ps.executeUpdate();

		} catch (Exception e) {
			System.err.println("⚠️ Error reading message: " + e.getMessage());
	   	  	Logger.log(e);
			e.printStackTrace();
			
		}
	}

	/**
	 * OLM form of markCompleted: folder_path limits the flag to one folder of the file.
	 */
	public void markCompletedforOLM(String filePath, String folderPath, String destinationPath, String rootFolderId) {
		String sql = "    UPDATE mbox_processing\n" + "    SET is_completed = 1,\n"
				+ "        updated_at = CURRENT_TIMESTAMP\n" + "    WHERE file_path = ? AND folder_path = ?\n"
				+ "      AND destination_path = ?\n" + "      AND root_folder_id = ?;\n";

		try (Connection conn = DriverManager.getConnection(DB_URL); PreparedStatement ps = conn.prepareStatement(sql)) {

			ps.setString(1, filePath);
			ps.setString(2, folderPath);
			ps.setString(3, destinationPath);
			ps.setString(4, rootFolderId);
			ps.executeUpdate();

		} catch (Exception e) {
			System.err.println("⚠️ Error reading message: " + e.getMessage());
	   	  	Logger.log(e);
			e.printStackTrace();
			
		}
	}

	/**
	 * Resets is_completed to 0 but leaves skip_counter as it is, so a later run still sees the
	 * stored count.
	 */
	public void markDefault(String filePath, String destinationPath, String rootFolderId) {
		String sql = "    UPDATE mbox_processing\n" + "    SET is_completed = 0,\n"
				+ "        updated_at = CURRENT_TIMESTAMP\n" + "    WHERE file_path = ?\n"
				+ "      AND destination_path = ?\n" + "      AND root_folder_id = ?;\n";

		try (Connection conn = DriverManager.getConnection(DB_URL); PreparedStatement ps = conn.prepareStatement(sql)) {

			ps.setString(1, filePath);
			ps.setString(2, destinationPath);
			ps.setString(3, rootFolderId);
			ps.executeUpdate();

		} catch (Exception e) {
			System.err.println("⚠️ Error reading message: " + e.getMessage());
	   	  	Logger.log(e);
			e.printStackTrace();
			
		}
	}

	/**
	 * OLM form of markDefault, again limited to the row for one folder.
	 */
	public void markDefaultforOLM(String filePath, String folderPath, String destinationPath, String rootFolderId) {
		String sql = "    UPDATE mbox_processing\n" + "    SET is_completed = 0,\n"
				+ "        updated_at = CURRENT_TIMESTAMP\n" + "    WHERE file_path = ? AND folder_path = ?\n"
				+ "      AND destination_path = ?\n" + "      AND root_folder_id = ?;\n";

		try (Connection conn = DriverManager.getConnection(DB_URL); PreparedStatement ps = conn.prepareStatement(sql)) {

			ps.setString(1, filePath);
			ps.setString(2, folderPath);
			ps.setString(3, destinationPath);
			ps.setString(4, rootFolderId);
			ps.executeUpdate();

		} catch (Exception e) {
			System.err.println("⚠️ Error reading message: " + e.getMessage());
	   	  	Logger.log(e);
			e.printStackTrace();
			
		}
	}

	/**
	 * True if any row exists for this file, whatever its destination, root folder or completion
	 * state; false also when the query fails.
	 */
	public boolean exists(String filePath) {
		String sql = "SELECT 1 FROM mbox_processing WHERE file_path = ?";
		try (Connection conn = DriverManager.getConnection(DB_URL); PreparedStatement ps = conn.prepareStatement(sql)) {

			ps.setString(1, filePath);

			return ps.executeQuery().next();

		} catch (Exception e) {
			System.err.println("⚠️ Error reading message: " + e.getMessage());
	   	  	Logger.log(e);
			e.printStackTrace();
			
		}
		return false;
	}
}
