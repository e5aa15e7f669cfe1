/*
 * Hooks through which an implementation can replace admin UI behavior, reported as active by
 * overrides. They cover where the preferences file lives in a directory, which admin supplier is
 * used and how the available server list is built and managed. They also cover which tabs appear,
 * checkpointing the current hosts and connection to a named file, printing a Book, checking
 * statistics data and supplying look-and-feel values.
 */
package com.lanvebex.licensing.adminui;

import com.lanvebex.licensing.admin.interfaces.IAdminChannel;
import com.lanvebex.licensing.admin.interfaces.IAdminSupplier;
import com.lanvebex.licensing.adminui.stat.LicenseInfos;
import com.lanvebex.licensing.authorization.TokenAdminView;

import java.awt.print.Book;
import java.io.File;
import java.util.List;

/**
 * Interface to override ODT specific behaviors.
 */
public interface OdtOverride {

  boolean overrides();

  File preferencesFile(File directory);

  void setAdminUI(AdminMain adminUI);

  IAdminSupplier getAdminSupplier();

  void createAvailableServers();

  void manageAvailableServers();

  List<String> getTabs();

  void checkpoint(List<TokenAdminView> currentHosts, IAdminChannel currentConnection, String fileName);

  boolean print(Book book);

  void checkStatData(int nPoints, long[] mvaMin, long[] mvaMax, long[] mvaHighWaterMark);

  void checkStatData(List<LicenseInfos> infos);

  Object getOdtLafValue(String lookAndFeel);
}
