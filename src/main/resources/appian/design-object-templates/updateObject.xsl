<?xml version="1.0" encoding="UTF-8"?>
<!-- Updates an existing design object: its XML is copied, and the name and description of the
     selected design object of the recipe object are set on the root element. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform"
    xmlns:ext="xalan://com.torneno.objecttemplates.ObjectTemplateXslExtension"
    exclude-result-prefixes="ext">
  <xsl:param name="objects"/>
  <xsl:param name="selectedObjectIndex" select="0"/>
  <xsl:variable name="selected" select="ext:get($objects, number($selectedObjectIndex))"/>

  <xsl:template match="/*">
    <xsl:copy>
      <xsl:apply-templates select="@*"/>
      <xsl:if test="ext:size($selected) &gt; 0">
        <xsl:if test="string(ext:get($selected, 'name'))">
          <xsl:attribute name="name"><xsl:value-of select="ext:get($selected, 'name')"/></xsl:attribute>
        </xsl:if>
        <xsl:if test="string(ext:get($selected, 'description'))">
          <xsl:attribute name="description"><xsl:value-of select="ext:get($selected, 'description')"/></xsl:attribute>
        </xsl:if>
      </xsl:if>
      <xsl:apply-templates select="node()"/>
    </xsl:copy>
  </xsl:template>

  <xsl:template match="@*|node()">
    <xsl:copy><xsl:apply-templates select="@*|node()"/></xsl:copy>
  </xsl:template>
</xsl:stylesheet>
