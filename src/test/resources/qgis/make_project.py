# Writes data.gpkg (layers poi, parcels; EPSG:4326, around 47.0N 14.5E) and project.qgs (EPSG:3857) into argv[1],
# published via WMS, WFS (WFS-T insert/update/delete on poi) and WMTS. Used by the test fixture QgisServer.
import os, sys
from qgis.core import (QgsApplication, QgsProject, QgsVectorLayer, QgsVectorFileWriter, QgsFields, QgsField, QgsFeature,
                       QgsGeometry, QgsCoordinateReferenceSystem, QgsCoordinateTransformContext, QgsWkbTypes)
from qgis.PyQt.QtCore import QVariant
from qgis.PyQt.QtGui import QColor

d = sys.argv[1]
gpkg = os.path.join(d, 'data.gpkg')
app = QgsApplication([], False)
app.initQgis()


def write(name, wkb, fields, rows):
    o = QgsVectorFileWriter.SaveVectorOptions()
    o.driverName, o.layerName = 'GPKG', name
    if os.path.exists(gpkg):
        o.actionOnExistingFile = QgsVectorFileWriter.CreateOrOverwriteLayer
    f = QgsFields()
    for n, t in fields:
        f.append(QgsField(n, t))
    w = QgsVectorFileWriter.create(gpkg, f, wkb, QgsCoordinateReferenceSystem('EPSG:4326'), QgsCoordinateTransformContext(), o)
    for wkt, attrs in rows:
        ft = QgsFeature(f)
        ft.setGeometry(QgsGeometry.fromWkt(wkt))
        ft.setAttributes(attrs)
        assert w.addFeature(ft)
    del w


write('poi', QgsWkbTypes.Point, [('name', QVariant.String), ('height', QVariant.Int)],
      [('POINT(14.50 47.00)', ['Kirche', 720]), ('POINT(14.52 47.01)', ['Brunnen', 735]), ('POINT(14.48 46.99)', ['Schule', 710])])
write('parcels', QgsWkbTypes.Polygon, [('parcel_no', QVariant.String), ('area', QVariant.Int)],
      [('POLYGON((14.49 46.995,14.51 46.995,14.51 47.005,14.49 47.005,14.49 46.995))', ['101/1', 1700]),
       ('POLYGON((14.51 47.005,14.53 47.005,14.53 47.015,14.51 47.015,14.51 47.005))', ['102', 1650])])

p = QgsProject.instance()
p.setCrs(QgsCoordinateReferenceSystem('EPSG:3857'))
p.setTitle('j2m test')
ids = []
for n, color in (('parcels', '#40a040'), ('poi', '#ff0000')):
    l = QgsVectorLayer(gpkg + '|layername=' + n, n, 'ogr')
    assert l.isValid(), n
    l.renderer().symbol().setColor(QColor(color))
    p.addMapLayer(l)
    ids.append(l.id())
p.writeEntry('WMSRootName', '/', 'j2m')
p.writeEntry('WMSExtent', '/', ['1605000', '5930000', '1625000', '5955000'])
p.writeEntry('WMSCrsList', '/', ['EPSG:3857', 'EPSG:4326', 'EPSG:31287'])
p.writeEntry('WFSLayers', '/', ids)
for i in ids:
    p.writeEntry('WFSLayersPrecision', '/' + i, 8)
for op in ('Insert', 'Update', 'Delete'):
    p.writeEntry('WFSTLayers', op, ids[1:])
p.writeEntry('WMTSGrids', 'CRS', ['EPSG:3857'])
p.writeEntry('WMTSGrids', 'Config', ['EPSG:3857,-20037508.3427892,20037508.3427892,559082264.0287178,18'])  # crs,left,top,scale of level 0,last level
p.writeEntry('WMTSLayers', 'Project', True)
p.writeEntry('WMTSPngLayers', 'Project', True)
p.writeEntry('WMTSLayers', 'Layer', ids)
p.writeEntry('WMTSPngLayers', 'Layer', ids)
assert p.write(os.path.join(d, 'project.qgs'))
app.exitQgis()
