<?xml version="1.0" encoding="UTF-8"?>
<!-- Adds the record action of the selected design object of the recipe object to the existing
     record type, replacing an action with the same key. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform"
    xmlns:ext="xalan://com.torneno.objecttemplates.ObjectTemplateXslExtension"
    exclude-result-prefixes="ext">
  <xsl:param name="objects"/>
  <xsl:param name="selectedObjectIndex" select="0"/>
  <xsl:variable name="action" select="ext:get(ext:get($objects, number($selectedObjectIndex)), 'recordAction')"/>
  <xsl:variable name="key" select="string(ext:get($action, 'key'))"/>

  <xsl:template match="/*">
    <xsl:copy>
      <xsl:apply-templates select="@*|node()[not(self::recordActions)]"/>
      <recordActions>
        <xsl:copy-of select="recordActions/item[@key != $key]"/>
        <item key="{$key}" title="{string(ext:get($action, 'title'))}" processModelUuid="{string(ext:get($action, 'processModelUuid'))}"/>
      </recordActions>
    </xsl:copy>
  </xsl:template>

  <xsl:template match="@*|node()">
    <xsl:copy><xsl:apply-templates select="@*|node()"/></xsl:copy>
  </xsl:template>
</xsl:stylesheet>
