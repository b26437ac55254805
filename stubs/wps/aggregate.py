# Stands in for the WPS process vec:Aggregate of the layer's map server, as JWpsParser calls it: the features of a
# WFS GetFeature reference counted per group of the groupByAttributes values (function Count), one object-array per
# group (the group's values, then the count). Served by Debian's PyWPS 4.5 on loopback:
#   /usr/bin/python3 aggregate.py PORT PYWPS.CFG   (the test fixture WpsServer runs it)
import sys
import xml.etree.ElementTree as ET
from collections import Counter

from pywps import ComplexInput, ComplexOutput, Format, LiteralInput, Process, Service
from pywps.app.exceptions import ProcessError

XSI_NIL = '{http://www.w3.org/2001/XMLSchema-instance}nil'


def local(tag):
    return tag.rsplit('}', 1)[-1]


def features(gml):
    """The feature elements of a WFS FeatureCollection (in featureMember or featureMembers)."""
    for member in ET.fromstring(gml):
        if local(member.tag) in ('featureMember', 'featureMembers'):
            yield from member


def handler(request, response):
    if request.inputs['function'][0].data != 'Count':
        raise ProcessError('Only the function Count is offered')
    names = [i.data for i in request.inputs['groupByAttributes']]
    groups, seen = Counter(), set()
    for feature in features(request.inputs['features'][0].data):
        values = {}
        for p in feature:
            values[local(p.tag)] = '' if p.get(XSI_NIL) == 'true' else (p.text or '').strip()
        seen.update(values)
        groups[tuple(values.get(n, '') for n in names)] += 1
    unknown = [n for n in names if groups and n not in seen]
    if unknown:
        raise ProcessError('Unknown attribute: ' + ', '.join(unknown))
    root = ET.Element('AggregationResults')
    for key, count in groups.items():
        row = ET.SubElement(root, 'object-array')
        for value in key:
            ET.SubElement(row, 'string').text = value
        ET.SubElement(row, 'long').text = str(count)
    response.outputs['result'].data = ET.tostring(root, encoding='unicode')
    return response


aggregate = Process(handler, identifier='vec:Aggregate', title='Aggregate', version='1.0',
                    inputs=[ComplexInput('features', 'Features', supported_formats=[Format('text/xml')]),
                            LiteralInput('aggregationAttribute', 'Attribute', data_type='string'),
                            LiteralInput('function', 'Function', data_type='string'),
                            LiteralInput('singlePass', 'Single pass', data_type='boolean', min_occurs=0),
                            LiteralInput('groupByAttributes', 'Group by', data_type='string', max_occurs=10)],
                    outputs=[ComplexOutput('result', 'Result', supported_formats=[Format('text/xml')])])

if __name__ == '__main__':
    from wsgiref.simple_server import make_server
    make_server('127.0.0.1', int(sys.argv[1]), Service([aggregate], [sys.argv[2]])).serve_forever()
