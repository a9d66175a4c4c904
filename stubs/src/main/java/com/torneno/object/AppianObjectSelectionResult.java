package com.torneno.object;

/**
 * Stand-in for the host's result of fetching the properties of selected design objects.
 */
public class AppianObjectSelectionResult {
  private final AppianObjectListFacade listFacade;

  AppianObjectSelectionResult(AppianObjectListFacade listFacade) {
    this.listFacade = listFacade;
  }

  public AppianObjectListFacade getListFacade() {
    return listFacade;
  }
}
