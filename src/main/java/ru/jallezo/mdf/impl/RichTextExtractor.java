/*
 * Command-line tool that writes out every rich text stored in the local rich text database named
 * by the first argument. For each rich text id it writes each stored file's bytes into a folder
 * next to the database path, named from the id and a running counter. Keys that resolve outside
 * that folder are skipped. SQL errors are printed, while IOExceptions propagate out of main. The
 * database is always closed in finally.
 */
package ru.jallezo.mdf.impl;

import vellavex.utilities.Pair;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;
import java.util.Set;

public class RichTextExtractor {
  public static void main(String[] args) throws IOException {
    // With no argument, the tool prints a message and exits with status 0, before any connection
    // is opened.
    if(args.length == 0) {
      System.out.println("No richtext database specified");
      System.exit(0);
    } else {
      System.out.println("Reading richtext database from " + args[0]);
    }

    final String pathToDataBase = args[0];

    try (MDFRichTextLocalDataBaseManager.MDFRichtTextManagerAutoCloseable dataBaseManager =
           MDFRichTextLocalDataBaseManager.getConnectionToRichTextDataBase(pathToDataBase)) {

      Connection connection = dataBaseManager.getConnection();

      Set<String> richTextIds = MDFRichTextLocalDataBaseManager.getAllRichTexts(connection);

      int i = 0;
      for(String id : richTextIds) {
        // The counter is appended directly after the id, e.g. id "abc" as the second one listed
        // gives folder "richtext_abc1", which keeps folder names distinct.
        File root = new File(pathToDataBase + "/richtext_" + id + i++);


        for(Map.Entry<String, Pair<byte[], Boolean>> fileRecord :
          MDFRichTextLocalDataBaseManager.getAllRichTextFiles(connection, id).entrySet()) {
          // The folder is created only for a rich text that has at least one file.
          root.mkdirs();
          File fileToWrite = new File(root, fileRecord.getKey());
          // Comparing canonical paths drops keys such as "../x" that would leave the folder.
          if (!fileToWrite.getCanonicalFile().toPath().startsWith(root.getCanonicalFile().toPath())) {
            System.out.println("Skipping file outside of " + root + ": " + fileRecord.getKey());
            continue;
          }
          // Keys may use either separator; a backslash creates all parent folders of the file here.
          final int indexOfSlash = fileRecord.getKey().indexOf("\\");

          if (indexOfSlash != -1) {
              fileToWrite.getParentFile().mkdirs();
          }
          
          final int indexOfReverseSlash = fileRecord.getKey().indexOf("/");

          if (indexOfReverseSlash != -1) {
              fileToWrite.getParentFile().mkdirs();
          }

          try (FileOutputStream fos = new FileOutputStream(fileToWrite)) {
            // Only the byte array of the pair is written; the Boolean flag is ignored.
            fos.write(fileRecord.getValue().getValue1());
            fos.flush();
          }
        }
      }

    } catch (SQLException e) {
      e.printStackTrace();
    } finally {
      MDFRichTextLocalDataBaseManager.closeConnection(new File(pathToDataBase));
    }
  }
}
